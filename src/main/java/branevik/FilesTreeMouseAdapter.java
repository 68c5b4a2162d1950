/*
 * Passes each mouse press it receives to EntryPanel's filesTree_mousePressed handler; other mouse
 * events are ignored.
 */
package branevik;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class FilesTreeMouseAdapter extends MouseAdapter {
    final EntryPanel entryPanel;

    FilesTreeMouseAdapter(EntryPanel adaptee) {
        this.entryPanel = adaptee;
    }

    public void mousePressed(MouseEvent e) {
        entryPanel.filesTree_mousePressed(e);
    }
}
