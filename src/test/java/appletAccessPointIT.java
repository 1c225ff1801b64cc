/*
 * Integration tests call the applet's page-facing methods directly, with a background thread
 * playing the person at the file dialog. answerDialog must be started before the call that shows
 * the dialog, because that call blocks until the dialog is hidden. write prepares input files in
 * target. paintBox renders the applet off-screen, so its pixels can be checked directly or
 * compared with a screen capture.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

//the page's calls on the applet in target/app.jar; the tests play the person at the file dialog
public class appletAccessPointIT {
	appletAccessPoint applet = new appletAccessPoint();
	File dir = new File("target");
	/**
	 * volatile because it is set on the event thread and read afterwards by the test thread.
	 */
	volatile String shownName;

	// pick a file in the next file dialog that shows; null cancels it, as its Cancel button does
	void answerDialog(final File pick) {
		// the thread polls every 50 ms and ends after answering one dialog; if none ever shows, it
		// keeps polling.
		new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows()) {
					if (w instanceof FileDialog && w.isShowing()) {
						final FileDialog d = (FileDialog) w;
						// changes are made on the event thread, and hiding the dialog is what lets
						// the blocked caller go on.
						EventQueue.invokeLater(() -> {
							shownName = d.getFile();
							// null for both directory and file leaves nothing chosen, as the
							// Cancel button does.
							d.setDirectory(pick == null ? null : pick.getParent() + File.separator);
							d.setFile(pick == null ? null : pick.getName());
							d.setVisible(false);
						});
						return;
					}
				}
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		}).start();
	}

	File write(String name, String text) throws Exception {
		// absolute, so that getParent in answerDialog gives a full directory.
		File f = new File(dir, name).getAbsoluteFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	BufferedImage paintBox() {
		// 200 by 200, the same size the frame and the screen capture use.
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		applet.paint(img.getGraphics());
		return img;
	}

	@Test
	public void saveFileWritesThePickedFile() throws Exception {
		File f = new File(dir, "saved.txt").getAbsoluteFile();
		f.delete();
		answerDialog(f);
		assertEquals(1, applet.saveFile("title.txt", "a(U+00AD)b&nbsp;ñ"));
		assertEquals("title.txt", shownName);
		assertEquals("a\nb ñ", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));

		answerDialog(new File(dir, "missing/saved.txt").getAbsoluteFile());	//a folder that isn't there: the write fails
		assertEquals(0, applet.saveFile("title.txt", "x"));
		assertEquals("File write error", applet.action);

		answerDialog(null);
		// a cancel still returns 1 and leaves action at "saving...", unlike the failed write
		// above, which returns 0.
		assertEquals(1, applet.saveFile("title.txt", "x"));
		assertEquals("saving...", applet.action);
	}

	@Test
	public void openFileReadsThePickedFile() throws Exception {
		answerDialog(write("open.txt", "héllo\nx"));
		assertEquals("héllo\nx", applet.openFile());
		answerDialog(null);
		assertEquals("-1", applet.openFile());
	}

	@Test
	public void loadModelReadsOnlyBesideTheJar() throws Exception {
		write("model.txt", "m1");
		assertEquals("m1", applet.loadModel("model.txt"));
		assertEquals("-1", applet.loadModel("missing.txt"));
		// the file exists, so the -1 below comes from the path leaving target, not from a missing
		// file.
		assertTrue(new File(dir, "../pom.xml").exists());
		assertEquals("-1", applet.loadModel("../pom.xml"));
	}

	@Test
	public void checkSaysReady() {
		assertTrue(applet.check());
	}

	@Test
	public void paintDrawsTheActionInARedBox() {
		BufferedImage img = paintBox();
		// both corners show the red fill, and more than 20 white pixels in the top-left 60 by 20
		// show that text was drawn.
		assertEquals(0xD72319, img.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0xD72319, img.getRGB(199, 199) & 0xFFFFFF);
		int white = 0;
		for (int x = 0; x < 60; x++)
			for (int y = 0; y < 20; y++)
				if ((img.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) white++;
		assertTrue(white > 20);
	}

	@Test
	public void theShownBoxFollowsLoadAndOpen() throws Exception {
		Frame frame = new Frame();
		frame.setUndecorated(true);
		frame.add(applet);
		frame.setBounds(1000, 800, 200, 200);	//away from the dialog, whose hiding would redraw the box
		frame.setVisible(true);
		Robot robot = new Robot();
		try {
			robot.waitForIdle();
			write("model.txt", "m1");
			applet.loadModel("model.txt");
			assertShown(robot);
			answerDialog(write("open.txt", "o"));
			applet.openFile();
			assertShown(robot);
		} finally {
			frame.dispose();
		}
	}

	void assertShown(Robot robot) throws Exception {
		// the sleep lets pending repaints reach the screen before the capture.
		Thread.sleep(200);
		robot.waitForIdle();
		BufferedImage shown = robot.createScreenCapture(new Rectangle(applet.getLocationOnScreen(), applet.getSize()));
		BufferedImage drawn = paintBox();
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				assertEquals(drawn.getRGB(x, y) & 0xFFFFFF, shown.getRGB(x, y) & 0xFFFFFF, "at " + x + "," + y);
	}

	@Test
	public void appletWaitWaitsOnTheAppletsMonitor() throws Exception {
		Thread t = new Thread(applet::appletWait);
		// while the test holds the applet's monitor, t must stay blocked; once the lock is
		// released, it must finish within 5 seconds.
		synchronized (applet) {
			t.start();
			t.join(300);
			assertTrue(t.isAlive());
		}
		t.join(5000);
		assertFalse(t.isAlive());
	}
}
