/*
 * A canvas that paints one image at its top-left corner and turns each mouse click into an
 * ActionEvent carrying its command string, sent to the listeners joined by addActionListener;
 * nothing is fired while the component is disabled or has no listener.
 */
import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * Boton que se dibuja con una imagen y avisa a sus oyentes cuando se pulsa.
 */
public class ImageButton extends Canvas {

    private Image image;

    private String command;

    private ActionListener actionListener = null;

    public ImageButton(Image image, String command) {
	this.image = image;
	this.command = command;
	// Without this mask, AWT calls processMouseEvent only when a MouseListener is registered, so
	// clicks would fire nothing.
	enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public void addActionListener(ActionListener listener) {
	// The multicaster chains listeners; starting from null, the first add simply returns the given
	// listener.
	actionListener = AWTEventMulticaster.add(actionListener, listener);
    }

    public void paint(Graphics g) {
	g.drawImage(image, 0, 0, this);
    }

    protected void processMouseEvent(MouseEvent e) {
	if (e.getID() == MouseEvent.MOUSE_CLICKED && isEnabled()
		&& actionListener != null) {
	    actionListener.actionPerformed(new ActionEvent(this,
		    ActionEvent.ACTION_PERFORMED, command));
	}
	// Passing the event on keeps any registered MouseListeners notified as well.
	super.processMouseEvent(e);
    }

}
