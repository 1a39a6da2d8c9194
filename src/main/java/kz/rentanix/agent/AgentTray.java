/*
 * Puts the agent's logo in the system tray with a popup menu whose single "Выход" item ends the
 * JVM. The TrayIcon built here is what the rest of the agent uses to show messages to the user.
 */
package kz.rentanix.agent;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentTray {
    
    private TrayIcon tray;
    private PopupMenu popupMenu;

    public AgentTray() {
        // On platforms without a system tray, getSystemTray throws UnsupportedOperationException,
        // which propagates out of this constructor.
        SystemTray systemTray = SystemTray.getSystemTray();
        Image icon = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resource/logo.png"));
        popupMenu = new PopupMenu();
        MenuItem exitMenu = new MenuItem("Выход");
        exitMenu.addActionListener(new ExitActionListener());
        popupMenu.add(exitMenu);
        // A null tooltip means the icon shows no hover text.
        tray = new TrayIcon(icon, null, popupMenu);
        // Auto-size scales the logo to whatever slot size the platform's tray uses.
        tray.setImageAutoSize(true);
        tray.addMouseListener(new TrayMouseListener());
        try {
            // A failed add is only logged; the TrayIcon object is still returned to callers.
            systemTray.add(tray);
        } catch (AWTException ex) {
            Logger.getLogger(AgentTray.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public synchronized PopupMenu getPopupMenu(){
        return popupMenu;
    }
    
    /**
     * Returns the single TrayIcon built in the constructor; callers all share this same instance.
     */
    public synchronized TrayIcon getTray(){
        return tray;
    }
    
    /**
     * Every handler is empty; the popup menu opens through the TrayIcon itself, not through this
     * listener.
     */
    private class TrayMouseListener implements MouseListener{

        @Override
        public void mouseClicked(MouseEvent me) {
            
        }

        @Override
        public void mousePressed(MouseEvent me) {
            
        }

        @Override
        public void mouseReleased(MouseEvent me) {
            
        }
        
        @Override
        public void mouseEntered(MouseEvent me) {
            
        }

        @Override
        public void mouseExited(MouseEvent me) {
            
        }
    }
    
    private class TrayMenuActionListener implements ActionListener{

        @Override
        public void actionPerformed(ActionEvent ae) {
           
        }
    }
    
    private class ExitActionListener implements ActionListener{

        @Override
        public void actionPerformed(ActionEvent e) {
            // Exiting ends the whole JVM, including the HTTP server and file-change threads.
            System.exit(0);
        }
    }
    
}
