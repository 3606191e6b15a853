package ca.dalmeto.example;

import java.awt.Dimension;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import ca.dalmeto.browser.JavaFXBrowser;
import ca.dalmeto.utils.FileChooser;

/**
 * A window holding a JavaFXBrowser: it shows the page whose URL is the first argument, or else a
 * small built-in page with a link to an outside address and buttons for the file dialogs.
 */
public class Example
{
    private static final String PAGE = "<html><head><script>"
        + "function initializeJava() { document.getElementById('status').textContent = 'Initialised'; }"
        + "</script></head><body>"
        + "<p id='status'>Not initialised</p>"
        + "<p><a href='https://example.org/'>An outside link</a></p>"
        + "<button onclick='java.open()'>Open</button> <button onclick='java.save()'>Save</button>"
        + "<p id='chosen'></p>"
        + "</body></html>";

    private static JavaFXBrowser browser;

    /**
     * Given to the page as window.java; the page's calls arrive on the JavaFX thread, where the
     * file dialogs must run.
     */
    public static class PageInterface
    {
        public void open()
        {
            showChosen(FileChooser.ShowOpenFileDialog("Open", null, new FileChooser.Extensions("Text", "*.txt")));
        }

        public void save()
        {
            showChosen(FileChooser.ShowSaveFileDialog("Save", null, new FileChooser.Extensions("Text", "*.txt")));
        }
    }

    private static void showChosen(File file)
    {
        String text = file == null ? "Nothing was chosen" : file.getPath().replace("\\", "\\\\").replace("'", "\\'");
        browser.executeScript("document.getElementById('chosen').textContent = '" + text + "'");
    }

    public static void main(final String[] args)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                JFrame frame = new JFrame("JavaFXBrowser example");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setLayout(null);
                frame.getContentPane().setPreferredSize(new Dimension(800, 600));

                browser = new JavaFXBrowser(0, 0, 800, 600);
                browser.setJavascriptInterface(new PageInterface());
                browser.addListener(new JavaFXBrowser.JavaFXBrowserListener()
                {
                    @Override
                    public void OnLoadFinished()
                    {
                        System.out.println("Load finished");
                    }
                });
                frame.add(browser);
                frame.pack();
                frame.setVisible(true);

                if (args.length > 0 && !args[0].isEmpty())
                    browser.load(args[0]);
                else
                    browser.setHTML(PAGE);
            }
        });
    }
}
