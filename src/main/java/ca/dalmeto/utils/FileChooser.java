/*
 * Static helpers that show a JavaFX open or save file dialog, built from a title, a starting
 * directory and any number of extension filters, and return the chosen file.
 */
package ca.dalmeto.utils;

import java.io.File;
import java.util.ArrayList;

public class FileChooser
{
    private FileChooser()
    {
    }
    
    /**
     * Pairs a description with the file patterns for one filter entry; the varargs are copied into
     * filters in order.
     */
    public static class Extensions
    {
        public String desc;
        public ArrayList<String> filters = new ArrayList<>();
        
        public Extensions(String desc, String ... filter)
        {
            this.desc = desc;
            for (int i = 0; i < filter.length; i++)
                filters.add(filter[i]);
        }
    }

    @Deprecated
    public static File ShowOpenFileDialog(String title, File init, Extensions ... exts)
    {
        javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
        fileChooser.setTitle(title);
        fileChooser.setInitialDirectory(init);

        // A null exts array adds no filters; the dialog has no owner window and returns null when
        // nothing is chosen.
        if (exts != null)
            for (int i = 0; i < exts.length; i++)
                fileChooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter(exts[i].desc, exts[i].filters));
            
        return fileChooser.showOpenDialog(null);
    }

    @Deprecated
    public static File ShowSaveFileDialog(String title, File init, Extensions ... exts)
    {
        // Same setup as the open dialog, but shows a save dialog.
        javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
        fileChooser.setTitle(title);
        fileChooser.setInitialDirectory(init);

        if (exts != null)
            for (int i = 0; i < exts.length; i++)
                fileChooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter(exts[i].desc, exts[i].filters));
            
        return fileChooser.showSaveDialog(null);
    }
}
