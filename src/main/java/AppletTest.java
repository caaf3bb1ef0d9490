import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;

public class AppletTest extends JFrame {

	private JButton boton1 = new JButton("Scan");
	private JButton boton2 = new JButton("Dispositivo");
	
	
	public AppletTest(){
		getContentPane().setLayout(new FlowLayout());
	}
	
	public URL getCodeBase() {
		URL url = null;
		try {
			url = new URL("http://localhost:8085/qwebds4/");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	public Image getImage(URL url) {
		Image img = null;
		img = Toolkit.getDefaultToolkit().getImage(url);
		return img;
	}
	
	class Context{
		public Context(){
		}

		public Object showDocument(URL url){
			return null;
		}
	}
	
	public String getParameter(String name){
		return null;		
	}
	
	public Context getAppletContext(){
		return null;
	}

}
