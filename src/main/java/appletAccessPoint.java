/*
 * Lets a hosting page read and write local files through an applet. saveFile shows a save dialog
 * and hands the text to writeFile, which writes it inside a privileged action. openFile shows a
 * load dialog and reads the chosen file into a string. loadModel reads a named file from the
 * directory that holds this class. Each call updates the shared action text and repaints, so paint
 * always shows the latest status. Reads return "-1" on failure; saveFile returns 0 only when the
 * write fails and 1 otherwise.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

//applet giving the page access to local files for loading and saving
public class appletAccessPoint extends Applet {
	private static final long serialVersionUID = 1L;
	/**
	 * Status text drawn by paint; the public operations overwrite it before they repaint.
	 */
	String action="iddle";
	private boolean waitLock = false;
	

	@Override
	public void init(){
	}

	 public void start() {
	    }
	 @Override
	public void stop() {
	    }


	/** Draw a red box showing the current action text. */
	@Override public void paint(Graphics g) {
		// Paints a 200 by 200 red square starting at the top-left corner, under the status text.
		g.setColor(new Color(215,35,25));
			int appletAlto = 200;
			int appletAncho = 200;
			g.fillRect(0,0,appletAlto,appletAncho);

			g.setColor(Color.WHITE);
			g.setFont(new Font("Helvetica", Font.PLAIN, 14));
			// A baseline at y=16 keeps the 14-point text inside the top of the box.
			g.drawString(action,2,16);
}

    /** Save a file with a save dialog. */
    public int saveFile(String title,final String content) throws Exception {
            action="saving...";
            repaint();

            FileDialog dialog = new FileDialog(new Frame());
            dialog.setMode(FileDialog.SAVE);
            dialog.setFile(title);
            // FileDialog is modal, so this blocks until the user picks a file or cancels.
            dialog.show();

            // A cancel leaves getFile null, so nothing is written, the status stays "saving..."
            // and the method still returns 1.
            if(dialog.getFile() != null){
                    File f=new File(dialog.getDirectory() + dialog.getFile());

                    // The literal text "(U+00AD)" becomes a newline and "&nbsp;" becomes a space
                    // before the content is written.
                    String ws=content.replace("(U+00AD)","\n").replace("&nbsp;"," ");
                    if(writeFile(ws, f.getAbsolutePath()) == 0){
                            action="File write error";
                            repaint();
                            return 0;
                    }
                    action="saved";
            }
            repaint();
            return 1;
    }

    //java restricts writing local files
    private int writeFile(final String content, final String path) throws Exception {
    	final String encoding = "UTF-8";
    	// Runs the write with the applet's own permissions; the boxed result is 1 on success and 0
    	// on any exception.
    	return (Integer)AccessController.doPrivileged( new PrivilegedAction(){
    		public Object run(){
    			try {
    				if (encoding.length() == 0) {// write line by line in the platform's default charset
    					int s = 0;
    					BufferedWriter w = new BufferedWriter(new FileWriter(path));
    					do {
    						int e = content.indexOf('\n', s);
    						if (e == -1) {
    							e = content.length();
    						}
    						w.write(content, s, e - s);
    						w.newLine();
    						s = e + 1;
    					} while (s < content.length());
    					w.close();
    					return new Integer(1);
    				} else {
    					// Encodes the whole content as UTF-8 and writes it in one call; the
    					// finally block closes the stream even if the write throws.
    					FileOutputStream o = new FileOutputStream(path);
    					try {
    						o.write(content.getBytes(encoding));
    					} finally {
    						o.close();
    					}
    					return new Integer(1);
    				}
    			} catch (Exception x) {
    				x.printStackTrace();
    				// Any exception maps to 0, which saveFile shows as "File write error".
    				return new Integer(0);
    			}
    		}
    	});
    }



	// return the content of a model file located next to the applet's class
	public	String loadModel(final String filename) throws IOException {
		action="Loading model...";

		String filestring = "error";
		// A single read call fills at most this many bytes, so any bytes beyond it are not
		// returned.
		final int arrlen = 2000000;	//arbitrary number; assume the file is smaller than 2mb
		final byte[] infile = new byte[arrlen];
		
		ClassLoader loader = appletAccessPoint.class.getClassLoader();
		// For a path such as "file:/home/u/app.jar!/appletAccessPoint.class", getParentDirectory
		// returns "/home/u/".
		String myPath = loader.getResource("appletAccessPoint.class").getPath();
		myPath=getParentDirectory(myPath);

		String myPathfile = myPath+filename;
		File modelDir = new File(getSafePath(myPath));
		
		myPath=getSafePath(myPathfile);//User dir often has spaces in the name then sometimes %20 in path
		
		File ffile = new File(myPath);
		// Compares canonical paths, so a filename such as "../x" that resolves outside the class
		// directory returns "-1" without reading anything.
		if (!isInsideDirectory(modelDir, ffile)) {
			action="Model not found";
			repaint();
			return "-1";
		}
		try {
			FileInputStream fis = new FileInputStream(ffile);
			BufferedInputStream bis = new BufferedInputStream(fis);
			try (DataInputStream dis = new DataInputStream(bis)) {
				int filelength = dis.read(infile);
				// The read returns -1 for an empty file, and Math.max turns that into an empty
				// string; bytes are decoded with the platform charset.
				filestring = new String(infile,0,Math.max(filelength, 0));
				action="Model loaded";
				repaint();
				return filestring;
			} catch (IOException iox) {
				iox.printStackTrace();
				action="Model rear error";
				repaint();
				return "-1";}
		} catch(FileNotFoundException fnf){
			fnf.printStackTrace();
			action="Model not found";
			repaint();
			return "-1"; 
			}
	}


	public	String openFile() throws IOException {
		action="Reading...";
		
		FileDialog dialog = new FileDialog(new Frame());
		dialog.setMode(FileDialog.LOAD);
		dialog.show();
		
		File f=new File(dialog.getDirectory() + dialog.getFile());
		String path=f.getAbsolutePath();
		final String myPath=getSafePath(path);//User dir often has spaces in the name then sometimes %20 in path
				

		// Reads inside a privileged action into a buffer of 4,000,000 bytes and decodes the bytes
		// as UTF-8.
		return (String)AccessController.doPrivileged( new PrivilegedAction(){
			public Object run(){
				try {
					String filestring = "error";
					File ffile = new File(myPath);
					FileInputStream fis = new FileInputStream(ffile);
					BufferedInputStream bis = new BufferedInputStream(fis);
					try (DataInputStream dis = new DataInputStream(bis)) {
						final int arrlen = 4000000;	//arbitrary number; assume the file is smaller that 4mb
						final byte[] infile = new byte[arrlen];
						int filelength = dis.read(infile);
						filestring = new String(infile,0,Math.max(filelength, 0),"UTF-8");
						action="File loaded";
						repaint();
						return filestring;
					} catch (IOException iox) {
						iox.printStackTrace();
						action="File read error";
						repaint();
						return "-1";}
				} catch(FileNotFoundException fnf){
					fnf.printStackTrace();
					action="File not found";
					repaint();
					return "-1"; 
					}
			}
		});


	}


	private String getSafePath(String myPath) throws IOException {
	    // Only "%20" is decoded, so other percent escapes stay in the path unchanged.
	    myPath=myPath.replace("%20", " ");
	    return (myPath);
	}

	private boolean isInsideDirectory(File dir, File file) throws IOException {
	    String dirPath = dir.getCanonicalPath();
	    // The trailing separator stops "/a/models" from matching a sibling such as "/a/models2/x".
	    if (!dirPath.endsWith(File.separator)) {
	        dirPath += File.separator;
	    }
	    return file.getCanonicalPath().startsWith(dirPath);
	}


// strip the class file name, the jar part and the URL scheme to get the directory
private	String getParentDirectory(String myPath){
	// Each pattern is a regex in which "." matches any character, and "$" anchors the match to the
	// end of the string.
	myPath=myPath.replaceFirst("appletAccessPoint.class$", "");
	myPath=myPath.replaceFirst("app.jar!.$", "");
	myPath=myPath.replaceFirst("ClientIO.jar!.$", "");
	myPath=myPath.replaceFirst("file:", "");
	return myPath;
}
	
	/** Always reports the applet as ready. */
	public boolean check(){
		return true;
	}





	/** Briefly wait on this applet's monitor. */
    public synchronized void appletWait(){
        // Holding the monitor through synchronized is required for wait; it waits about one
        // millisecond, and any exception, including an interrupt, is ignored.
        try {wait(0,1);}
        catch(java.lang.Exception e){}
    }




}
