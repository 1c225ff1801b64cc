import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;

//example host doing the browser's part: shows the applet and passes it the page's calls, one a line on standard input
public class appletHost {
	public static void main(String[] args) throws Exception {
		appletAccessPoint applet = new appletAccessPoint();
		Frame frame = new Frame("app.jar");
		frame.add(applet);
		frame.setSize(200, 200);
		applet.init();
		applet.start();
		frame.setVisible(true);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] call = line.split(" ", 3);
			switch (call[0]) {
				case "check": System.out.println(applet.check()); break;
				case "wait": applet.appletWait(); break;
				case "load": System.out.println(applet.loadModel(line.substring(5))); break;
				case "open": System.out.println(applet.openFile()); break;
				case "save": System.out.println(applet.saveFile(call[1], call.length > 2 ? call[2] : "")); break;
			}
		}
		applet.stop();
		frame.dispose();
		System.exit(0);
	}
}
