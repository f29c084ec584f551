/*
 * Answers the TvInputManager binder calls through a dynamic proxy registered with Robolectric's
 * ShadowServiceManager, serving a fixed set of HDMI ports whose state tests change with plug,
 * unplug, standby and down. Each change is pushed by reflection to every registered callback, and
 * sessions tuned to the changed port are told whether a picture is available. Unlike the real
 * input service, it binds no TV input services, so sessions reach no input and only the calls
 * handled in invoke do anything.
 */
package com.taldelor.tv;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.tv.ITvInputClient;
import android.media.tv.ITvInputManager;
import android.media.tv.ITvInputManagerCallback;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Binder;
import android.os.IBinder;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the TV's input service and its HDMI inputs under Robolectric; it does not rebuild
 * them. The framework's own TvInputManager and TvView run on it: it answers the few calls they make
 * from its ports, and tells their clients what a TV would (a session, a picture or none, a port's
 * new state). Every other call gets a default answer.
 */
final class TvStandIn implements InvocationHandler {

    /** One HDMI port and whether a source is plugged into it. */
    private static final class Port {
        final TvInputInfo info;
        boolean source;
        /** The CEC device as a child input of the port, or null. */
        TvInputInfo device;

        Port(TvInputInfo info) {
            this.info = info;
        }
    }

    /** A session the framework created; input is the id it was created for. */
    private static final class Session {
        final ITvInputClient client;
        final String input;
        final int seq;
        boolean tuned;

        Session(ITvInputClient client, String input, int seq) {
            this.client = client;
            this.input = input;
            this.seq = seq;
        }
    }

    private final List<Port> ports = new ArrayList<>();
    private final List<ITvInputManagerCallback> callbacks = new ArrayList<>();
    private final Map<IBinder, Session> sessions = new HashMap<>();
    /** The input service is gone: its sessions were released and no new one can be made. */
    private boolean down;

    /** Registers a TV with this many free HDMI ports; call before the app starts. */
    static TvStandIn install(int count) {
        TvStandIn tv = new TvStandIn();
        for (int port = 1; port <= count; port++) {
            tv.ports.add(new Port(input("hdmi/HW" + port, "HDMI " + port, null)));
        }
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class,
                (ITvInputManager) Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(),
                        new Class<?>[]{ITvInputManager.class}, tv));
        return tv;
    }

    /** An HDMI input as the TV lists it; TvInputInfo has no public way to build one. */
    private static TvInputInfo input(String id, String label, String parent) {
        try {
            Constructor<?> make = null;
            for (Constructor<?> c : TvInputInfo.class.getDeclaredConstructors()) {
                if (c.getParameterCount() == 18) make = c;
            }
            make.setAccessible(true);
            // toString() names the service's package.
            ResolveInfo service = new ResolveInfo();
            service.serviceInfo = new ServiceInfo();
            service.serviceInfo.packageName = "tv.standin";
            return (TvInputInfo) make.newInstance(service, id, TvInputInfo.TYPE_HDMI, true,
                    label, 0, null, null, null, null, false, false, 0, null, false, 0, parent, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A source comes on the port (1-based), named device when it speaks CEC (else null). */
    void plug(int port, String device) {
        Port p = ports.get(port - 1);
        dropDevice(p);
        p.source = true;
        if (device != null) {
            p.device = input(p.info.getId() + "/CEC", device, p.info.getId());
            tell("onInputAdded", p.device.getId());
        }
        changed(p);
    }

    void unplug(int port) {
        Port p = ports.get(port - 1);
        dropDevice(p);
        p.source = false;
        changed(p);
    }

    /** The CEC device on the port goes to standby: it stays listed but sends no picture. */
    void standby(int port) {
        Port p = ports.get(port - 1);
        p.source = false;
        changed(p);
    }

    /** The input service dies (true), releasing every session, or comes back (false). */
    void down(boolean down) throws android.os.RemoteException {
        this.down = down;
        if (!down) return;
        for (Session s : sessions.values()) s.client.onSessionReleased(s.seq);
        sessions.clear();
    }

    /** The port a session is tuned to, or 0. */
    int tunedPort() {
        for (Session s : sessions.values()) {
            if (s.tuned) return ports.indexOf(portOf(s.input)) + 1;
        }
        return 0;
    }

    private void dropDevice(Port p) {
        if (p.device == null) return;
        String id = p.device.getId();
        p.device = null;
        tell("onInputRemoved", id);
    }

    private void changed(Port p) {
        tell("onInputStateChanged", p.info.getId(), state(p));
        for (Session s : sessions.values()) {
            if (s.tuned && portOf(s.input) == p) picture(s);
        }
    }

    private static int state(Port p) {
        return p.source ? TvInputManager.INPUT_STATE_CONNECTED : p.device != null
                ? TvInputManager.INPUT_STATE_CONNECTED_STANDBY : TvInputManager.INPUT_STATE_DISCONNECTED;
    }

    private Port portOf(String id) {
        for (Port p : ports) {
            if (p.info.getId().equals(id) || p.device != null && p.device.getId().equals(id)) return p;
        }
        return null;
    }

    private void picture(Session s) {
        Port p = portOf(s.input);
        try {
            if (p != null && p.source) {
                s.client.onVideoAvailable(s.seq);
            } else {
                s.client.onVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN, s.seq);
            }
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls one method on every registered ITvInputManagerCallback (one per TvInputManager). */
    private void tell(String name, Object... args) {
        for (ITvInputManagerCallback callback : callbacks) {
            for (Method m : ITvInputManagerCallback.class.getMethods()) {
                if (!m.getName().equals(name)) continue;
                try {
                    m.invoke(callback, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] a) throws Throwable {
        switch (method.getName()) {
            case "getTvInputList": {
                List<TvInputInfo> list = new ArrayList<>();
                for (Port p : ports) {
                    list.add(p.info);
                    if (p.device != null) list.add(p.device);
                }
                return list;
            }
            case "getTvInputState": {
                Port p = portOf((String) a[0]);
                return p == null ? TvInputManager.INPUT_STATE_DISCONNECTED : state(p);
            }
            case "registerCallback":
                callbacks.add((ITvInputManagerCallback) a[0]);
                return null;
            case "unregisterCallback":
                callbacks.remove(a[0]);
                return null;
            case "createSession": {
                // The token is all the framework keeps; without an input channel it sends no input events.
                Session s = new Session((ITvInputClient) a[0], (String) a[1], (Integer) a[4]);
                // A service that is down makes no session; the framework hears of it as a null token.
                IBinder token = down ? null : new Binder();
                if (!down) sessions.put(token, s);
                s.client.onSessionCreated(s.input, token, null, s.seq);
                return null;
            }
            case "releaseSession":
                sessions.remove(a[0]);
                return null;
            // The channel URI and parameters are ignored here, while the real service passes them
            // on to the input's session; this one only marks the session tuned and reports the
            // picture at once.
            case "tune": {
                Session s = sessions.get(a[0]);
                s.tuned = true;
                picture(s);
                return null;
            }
            // Any call not handled above does nothing here and returns false, 0 or null, while the
            // real service acts on it.
            default: {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                return type == int.class ? (Object) 0 : null;
            }
        }
    }
}
