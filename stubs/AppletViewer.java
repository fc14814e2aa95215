/*
 * Stand-in for the web browser and its Java plug-in that load the applet:
 * a window at 640x400 that holds LodeRunnerApp, with its parameters given as
 * name=value arguments.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import vavi.games.lodeRunner.LodeRunnerApp;

/**
 * Acts as both the applet's stub and its context: the constructor shows the frame before calling
 * init and start, and closing the window calls stop and destroy before disposing of it.
 */
public class AppletViewer implements AppletStub, AppletContext {

    private final Map<String, String> parameters = new HashMap<>();
    private final Frame frame = new Frame("applet viewer");
    private final Applet applet = new LodeRunnerApp();

    /** Opens the page: arguments are the applet's parameters, as name=value. */
    public static void main(String[] args) {
        new AppletViewer(args);
    }

    private AppletViewer(String[] args) {
        for (String arg : args) {
            int i = arg.indexOf('=');
            parameters.put(arg.substring(0, i), arg.substring(i + 1));
        }
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(640, 400));
        frame.add(applet);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                frame.dispose();
            }
        });
        frame.setVisible(true);
        applet.init();
        applet.start();
        applet.requestFocus();
    }

    // ---- AppletStub

    @Override
    public boolean isActive() {
        // Always true, unlike a browser's stub, where the applet is inactive before start and
        // after stop.
        return true;
    }

    @Override
    public URL getDocumentBase() {
        try {
            return new File(".").toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public URL getCodeBase() {
        return getDocumentBase();
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int width, int height) {
        applet.setPreferredSize(new Dimension(width, height));
        frame.pack();
    }

    // ---- AppletContext

    @Override
    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    @Override
    public AudioClip getAudioClip(URL url) {
        // Gives no clip, where a browser would load the sound from the URL.
        return null;
    }

    @Override
    public Applet getApplet(String name) {
        return null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singleton(applet));
    }

    @Override
    public void showDocument(URL url) {
    }

    @Override
    public void showDocument(URL url, String target) {
    }

    @Override
    public void showStatus(String status) {
    }

    @Override
    public void setStream(String key, InputStream stream) {
    }

    @Override
    public InputStream getStream(String key) {
        return null;
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
