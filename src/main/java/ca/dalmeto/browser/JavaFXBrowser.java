/*
 * Embeds a JavaFX WebView inside a Swing panel through a JFXPanel, so Swing code can show a page,
 * run scripts in it and hear when it has loaded. The constructor sets up the Swing side at once,
 * while the scene and WebView are built later on the JavaFX thread. load, setHTML and
 * executeScript post their work to that same thread, which runs posted tasks in order, so the work
 * reaches the engine after it exists. Each successful load exposes the javascript interface as
 * window.java, routes link clicks and navigation away to the system browser on the Swing thread,
 * and then notifies the registered listeners.
 */
package ca.dalmeto.browser;

import java.awt.Desktop;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

public class JavaFXBrowser extends JPanel
{
    private static final long serialVersionUID = 1L;
    private WebView   fxbrowser;
    private JFXPanel  fxpanel;
    private boolean   initialized = false;
    /**
     * Size of the embedded JFXPanel, placed at the origin of this panel; only the width and height
     * come from the caller.
     */
    private final Rectangle bounds;
    /**
     * Object exposed to page scripts as window.java after each successful load, so a change takes
     * effect at the next load.
     */
    private Object    javascriptInterface;
    private ArrayList<JavaFXBrowserListener> listeners = new ArrayList<>();
    /**
     * Last URL passed to load, or the markup passed to setHTML when loadIsHTML is true; the
     * location listener restores the page from these two fields.
     */
    private String    loadLocation;
    private boolean   loadIsHTML = false;


    public JavaFXBrowser(int x, int y, int width, int height)
    {
        this(new Rectangle(x, y, width, height));
    }

    public JavaFXBrowser(Rectangle bounds)
    {
        // The given bounds place this panel in its parent, while the inner JFXPanel gets the same
        // size at this panel's origin; for example, bounds (10, 20, 300, 200) put this panel at x
        // 10, y 20 and a 300 by 200 JFXPanel at 0, 0.
        this.bounds = new Rectangle(0, 0, bounds.width, bounds.height);
        setBounds(bounds);
        initialize();
    }

    private void initialize()
    {
        // Repeat calls return early, so only one JFXPanel and one WebView are built.
        if (initialized)
            return;
        initialized = true;
        // A null layout lets the JFXPanel keep the absolute bounds set below.
        setLayout(null);
        
        fxpanel = new JFXPanel();
        fxpanel.setBounds(bounds);
        add(fxpanel);

        // The scene graph and WebView are created on the JavaFX application thread, so fxbrowser
        // stays null until this runnable has run.
        Platform.runLater(new Runnable()
        {
            public void run()
            {
                Group group = new Group();
                Scene scene = new Scene(group);
                fxpanel.setScene(scene);
                
                fxbrowser = new WebView();
                group.getChildren().add(fxbrowser);
                // Equal minimum and maximum sizes pin the WebView to the panel size inside the
                // unmanaged Group.
                fxbrowser.setMinSize(bounds.width, bounds.height);
                fxbrowser.setMaxSize(bounds.width, bounds.height);

                fxbrowser.getEngine().getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>()
                {
                    @Override
                    public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState)
                    {
                        // Runs on the JavaFX thread each time a load completes; earlier states and
                        // failed loads are ignored.
                        if (newState == Worker.State.SUCCEEDED)
                        {
                            // window.java is set before initializeJava is called, so page code run
                            // from that call can already reach the interface.
                            JSObject jsobj = (JSObject) fxbrowser.getEngine().executeScript("window");
                            jsobj.setMember("java", javascriptInterface);

                            Document dom = fxbrowser.getEngine().getDocument();
                            // Only anchors present when the load finished get the listener; each
                            // click is cancelled in the page and its href is opened by the
                            // desktop's default browser.
                            NodeList nodeList = dom.getElementsByTagName("a");
                            for (int i = 0; i < nodeList.getLength(); i++)
                            {
                                EventTarget target = (EventTarget) nodeList.item(i);
                                target.addEventListener("click", new EventListener()
                                {
                                    @Override
                                    public void handleEvent(Event evt)
                                    {
                                        HTMLAnchorElement anchorElement = (HTMLAnchorElement) evt.getCurrentTarget();
                                        
                                        final String href = anchorElement.getHref();
                                        // Desktop.browse is handed to the Swing event thread; a
                                        // bad URI or a failed browse leaves the click with no
                                        // effect.
                                        SwingUtilities.invokeLater(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                try
                                                {
                                                    Desktop.getDesktop().browse(new URI(href));
                                                }
                                                catch (IOException | URISyntaxException e)
                                                {
                                                }
                                            }
                                        });
                                        evt.preventDefault();
                                    }
                                }, false);
                            }
                            
                            // Calls initializeJava in the page first, then tells the Java
                            // listeners.
                            fxbrowser.getEngine().executeScript("initializeJava()");
                            loadFinished();
                        }
                    }
                });
                
                // Navigation away from the loaded page is undone and the target is opened in the system browser
                fxbrowser.getEngine().locationProperty().addListener(new ChangeListener<String>()
                {
                    @Override public void changed(ObservableValue<? extends String> ov, final String oldLocation, final String newLocation)
                    {
                        // Only a change after the page has loaded is navigation elsewhere. The
                        // panel's own loads, reloads included, set the location before then, even
                        // where the engine normalizes or redirects it, so this listener does not loop.
                        if (fxbrowser.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                            && newLocation.compareToIgnoreCase(loadIsHTML ? "" : loadLocation) != 0)
                        {
                            // Reloading the stored URL or markup puts the panel back on its own
                            // page before the new location is opened outside.
                            if (loadIsHTML)
                                setHTML(loadLocation);
                            else
                                load(loadLocation);
                            
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        Desktop.getDesktop().browse(new URI(newLocation));
                                    }
                                    catch (IOException | URISyntaxException e)
                                    {
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    public void setJavascriptInterface(Object javascriptInterface)
    {
        this.javascriptInterface = javascriptInterface;
    }
    
    public void load(String location)
    {
        // The URL is recorded first so that the location listener treats it as the panel's own
        // page, and only then is the load posted.
        loadLocation = location;
        loadIsHTML = false;
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                // The field is read when the task runs, so after several quick calls the last
                // value set is what loads.
                fxbrowser.getEngine().load(loadLocation);
            }
        });
    }

    /**
     * Like load, but for literal markup, which goes through loadContent.
     */
    public void setHTML(String html)
    {
        // loadLocation holds the HTML itself here; loaded content has the page location "", which
        // is what the location listener compares against.
        loadLocation = html;
        loadIsHTML = true;
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                fxbrowser.getEngine().loadContent(loadLocation);
            }
        });
    }

    /**
     * Carries an exception out of the JavaFX task to the waiting caller.
     */
    private static class ThreadResultWrapper
    {
        public Throwable error;
    }

    /**
     * Runs the task on the JavaFX thread and blocks the caller until it ends, rethrowing anything
     * it threw as an ExecutionException; on the JavaFX thread itself the task runs inline, since
     * waiting there would block the thread that must run it.
     */
    private static void runAndWait(final Runnable run) throws ExecutionException
    {
        final ThreadResultWrapper wrapper = new ThreadResultWrapper();

        if (Platform.isFxApplicationThread())
        {
            try
            {
                run.run();
            }
            catch (Exception e1) {}
        }
        else
        {
            final Lock lock = new ReentrantLock();
            final Condition condition = lock.newCondition();
            // The caller holds the lock before posting, so the task cannot take it and signal
            // until await below releases it; otherwise a signal sent before the wait began would
            // be lost.
            lock.lock();
            try
            {
                Platform.runLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        lock.lock();
                        try
                        {
                            run.run();
                        }
                        catch (Throwable e)
                        {
                            wrapper.error = e;
                        }
                        finally
                        {
                            try
                            {
                                // Signalling in finally wakes the caller whether the task returned
                                // or threw.
                                condition.signal();
                            }
                            finally
                            {
                                lock.unlock();
                            }
                        }
                    }
                });
                condition.await();

                if (wrapper.error != null)
                {
                    throw new ExecutionException(wrapper.error);
                }
            }
            catch (InterruptedException e1)
            {
                // An interrupted wait returns without a result and restores the interrupt flag for
                // the caller.
                Thread.currentThread().interrupt();
            }
            finally
            {
                lock.unlock();
            }
        }
    }

    /**
     * Holds scripts from other threads until their task runs; each call adds one script and posts
     * one task that polls one, and both the queue and the JavaFX task order are first in, first
     * out, so scripts run in call order.
     */
    private Queue<String> scripts = new ConcurrentLinkedQueue<>();
    public void executeScript(String script)
    {
        if (Platform.isFxApplicationThread())
        {
            // On the JavaFX thread the script runs at once and its result is dropped.
            fxbrowser.getEngine().executeScript(script);
        }
        else
        {
            scripts.add(script);
            Platform.runLater(new Runnable()
            {
                public void run()
                {
                    String script = scripts.poll();
                    if (script != null)
                    {
                        fxbrowser.getEngine().executeScript(script);
                    }
                }
            });
        }
    }

    public Object executeScriptAndWait(final String script)
    {
        // Each call runs its own script and keeps its own result, which stays null when the
        // script fails or the wait is interrupted.
        final Object[] waitRetVal = { null };
        if (Platform.isFxApplicationThread())
        {
            waitRetVal[0] = fxbrowser.getEngine().executeScript(script);
        }
        else
        {
            try
            {
                // Off the JavaFX thread the caller blocks until the script has run, so the result
                // is stored before it is returned.
                runAndWait(new Runnable()
                {
                    public void run()
                    {
                        waitRetVal[0] = fxbrowser.getEngine().executeScript(script);
                    }
                });
            }
            catch (ExecutionException e1)
            {
            }
        }
        
        return waitRetVal[0];
    }

    public void runLater(Runnable runner)
    {
        // Posts any task to the JavaFX thread, where the engine may be used.
        Platform.runLater(runner);
    }

    public void addListener(JavaFXBrowserListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Called on the JavaFX thread after each successful load; listeners run in the order they were
     * added.
     */
    protected void loadFinished()
    {
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).OnLoadFinished();
    }

    /**
     * Callback for the end of each successful page load, run on the JavaFX thread after the page's
     * initializeJava call.
     */
    public static abstract class JavaFXBrowserListener
    {
        public abstract void OnLoadFinished();
    }
    
}
