/*
 * Scrolls a tiled map image on a game canvas and overlays colored line segments downloaded over
 * HTTP. Init starts a worker thread running run(). Each frame, Process reads the keys, moves the
 * view and reloads the tiles around it. Draw then paints the tiles and segments, and the thread
 * sleeps RenderSpeed ms. Every refresh_count frames the loop instead shows an overlay image and
 * calls operate_traf, which fetches text, remaps it with WinToUtf and rebuilds arrLines through
 * repeated get_Number calls. After Init, the map position, tiles and segments are used only by
 * that thread; the host thread changes only looping and paused.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Engine extends GameCanvas implements Runnable {
	
	/**
	 * Reference tile whose size sets W and H, the size assumed for every tile; run divides by W
	 * and H, so this image must load.
	 */
	private Image bg;
	private Image bmpTraf;
	/**
	 * Tiles covering the view: [i][j] holds file column curindexx+i, row curindexy+j, and a null
	 * slot shows the white background.
	 */
	private Image arrBmps[][];
	private Vector arrLines; // full array of lines
	
	/**
	 * Map pixel at the screen's top-left corner; segment coordinates use the same map pixels.
	 */
	private int curmapposx = 1300, curmapposy = 1100;
	/**
	 * counti/countj are tiles per axis, set in run; curindexx/curindexy are the tile column and
	 * row containing curmapposx/curmapposy.
	 */
	private int curindexx = 0, curindexy = 0, counti = 0, countj = 0;
	private int scr_w = 0, scr_h = 0;
	private final int MAX_MAPS = 10;
	private int W = 0, H = 0;
	/**
	 * True only for the frame in which the overlay is drawn and the download runs.
	 */
	private boolean refresh = false;
	// set from the host's thread; volatile so the paused loop in run sees the change
	private volatile boolean looping = true;
	private volatile boolean paused = false;
	
	/**
	 * Frame delay in ms; it also fixes the download interval of 30000/RenderSpeed frames.
	 */
	public int RenderSpeed = 33;

	 public Engine() {
	    // true suppresses key events, so Process polls keys with getKeyStates.
	    super (true);
	    
			arrLines = new Vector();
			arrBmps = new Image[MAX_MAPS][MAX_MAPS];
			
			for (int i = 0; i < MAX_MAPS; i++)
				for (int j = 0; j < MAX_MAPS; j++)
					arrBmps[i][j] = null;
	    try {
	    	bg = Image.createImage ("/maps/8_2.png");
	    	bmpTraf = Image.createImage ("/traf.png");
	    	W = bg.getWidth();
	    	H = bg.getHeight();
	    } catch (IOException ex) {
	    	ex.printStackTrace ();
	    }
	 }
	 
	// pause
	 public void Pause () {
		 // Toggles, so a second call resumes.
		 paused = !paused;
	 }
	 
	// quit
	 public void Quit() {	 
		 looping = false;
	 }
	 
	// second thread
	 public void Init() {
		 Thread t = new Thread (this);
		 t.start();
	 }

	// process 
    public void Process () {
    	boolean IS_LEFT;
    	boolean IS_RIGHT;
    	boolean IS_UP;
    	boolean IS_DOWN;
    	boolean IS_FIRE;
    	
        int KeyStates = getKeyStates();
        IS_LEFT = (KeyStates & GameCanvas.LEFT_PRESSED) != 0;//Key 4
        IS_RIGHT = (KeyStates & GameCanvas.RIGHT_PRESSED) != 0;//Key 6
        IS_UP = (KeyStates & GameCanvas.UP_PRESSED) != 0;//Key 2
        IS_DOWN = (KeyStates & GameCanvas.DOWN_PRESSED) != 0;//Key 8
        IS_FIRE = (KeyStates & GameCanvas.FIRE_PRESSED) != 0;//Key 5
        
        // Each pressed direction moves the view 100 map pixels per frame; opposite keys cancel
        // out.
        if (IS_LEFT) curmapposx -= 100;
        if (IS_RIGHT) curmapposx += 100;
        if (IS_UP) curmapposy -= 100;
        if (IS_DOWN) curmapposy += 100;
        
        // load map tiles around the current position
        int ncurindexx = curmapposx/W;
        int ncurindexy = curmapposy/H;
 
        // Tiles reload only when the view crosses into another tile; e.g. with W = 256, moving x
        // from 1300 to 1400 stays in column 5 and keeps the loaded images.
        if (ncurindexx != curindexx || ncurindexy != curindexy) {
        	for (int i = 0; i < counti; i++) {
        		for (int j = 0; j < countj; j++) {
        			arrBmps[i][j] = null;
        			// Files are named column_row under /maps; a missing file throws IOException
        			// and leaves the slot null.
        			String path = "/maps/" + String.valueOf(ncurindexx + i) + "_" + String.valueOf(ncurindexy + j) + ".png"; 
        			try {
        				arrBmps[i][j] = Image.createImage (path);
        			} catch (IOException ex2) {
        				arrBmps[i][j] = null;
        			}
        		}
        	}
        }
        
    	curindexx = ncurindexx; 
    	curindexy = ncurindexy;
    }

    public boolean inQuadrat(int x, int y, int w, int h) {
		// Strict bounds: a point exactly on an edge counts as outside.
		if ((x > 0) && (y > 0) && (x < w) && (y < h)) {
			return (true);	
		} else {
			return (false);
		}
	}
   
    // draw interface
	public void Draw (Graphics g) {
		int x = 0;
		int y = 0;
		// draw background
		
		g.setColor (255, 255, 255);
		// Clears the frame so empty tile slots show white.
		g.fillRect (0, 0, g.getClipWidth(), g.getClipHeight());
		
		for (int i = 0; i < counti; i++) {
			for (int j = 0; j < countj; j++) {
				// Column curindexx+i starts at map x (curindexx+i)*W, which is i*W - curmapposx%W
				// on screen; e.g. W = 256 and curmapposx = 1300 put tile 0 at x = -20.
				x = i*W - curmapposx%W;
				y = j*H - curmapposy%H;
				if (arrBmps[i][j] != null) {
					g.drawImage(arrBmps[i][j], x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		
	  TrafLine tempLine;
	  // draw lines
      for (int k = 0; k < arrLines.size(); k++) {
   	    tempLine = (TrafLine) arrLines.elementAt(k);
   	    
   	    // Adding one screen size tests each endpoint against a window reaching from one screen
   	    // left of and above the view to two screens right of and below it; the segment is drawn if
   	    // either endpoint is inside.
   	    if (inQuadrat(tempLine.x1 - curmapposx+scr_w, tempLine.y1-curmapposy+scr_h, 3*scr_w, 3*scr_h) || inQuadrat(tempLine.x2 - curmapposx+scr_w, tempLine.y2-curmapposy+scr_h, 3*scr_w, 3*scr_h)) {
		    // Code 0 skips the segment; a value outside 0–3 keeps whatever color g already has.
		    switch(tempLine.color) {
		      case 0: 
			    continue;
		      case 1:
			    g.setColor(46, 177, 53); break;
		      case 2:
			    g.setColor(255, 160, 0); break;
		      case 3:
			    g.setColor(255, 0, 0); break;
		    }
		    // Code 1 gets three strokes, while codes 2 and 3 get all nine one-pixel offsets,
		    // giving a line three pixels thick.
		    g.drawLine(tempLine.x1 - curmapposx, tempLine.y1 - curmapposy, tempLine.x2 - curmapposx, tempLine.y2 - curmapposy);
		    if (tempLine.color != 1)
		       g.drawLine(tempLine.x1 - curmapposx + 1, tempLine.y1 - curmapposy + 1, tempLine.x2 - curmapposx + 1, tempLine.y2 - curmapposy + 1); 
		    if (tempLine.color != 1)
		       g.drawLine(tempLine.x1 - curmapposx + 1, tempLine.y1 - curmapposy    , tempLine.x2 - curmapposx + 1, tempLine.y2 - curmapposy);
		    g.drawLine(tempLine.x1 - curmapposx    , tempLine.y1 - curmapposy + 1, tempLine.x2 - curmapposx    , tempLine.y2 - curmapposy + 1);
		    if (tempLine.color != 1)
		       g.drawLine(tempLine.x1 - curmapposx + 1, tempLine.y1 - curmapposy - 1, tempLine.x2 - curmapposx + 1, tempLine.y2 - curmapposy - 1);
		   	g.drawLine(tempLine.x1 - curmapposx - 1, tempLine.y1 - curmapposy + 1, tempLine.x2 - curmapposx - 1, tempLine.y2 - curmapposy + 1);
		    if (tempLine.color != 1)
		       g.drawLine(tempLine.x1 - curmapposx - 1, tempLine.y1 - curmapposy - 1, tempLine.x2 - curmapposx - 1, tempLine.y2 - curmapposy - 1);
		    if (tempLine.color != 1)
		       g.drawLine(tempLine.x1 - curmapposx - 1, tempLine.y1 - curmapposy, tempLine.x2 - curmapposx - 1, tempLine.y2 - curmapposy);
		    if (tempLine.color != 1)
		       g.drawLine(tempLine.x1 - curmapposx, tempLine.y1 - curmapposy - 1, tempLine.x2 - curmapposx, tempLine.y2 - curmapposy - 1);
	    };
      }      
	 
   	        // The overlay shows in the frame flushed just before operate_traf, so it stays visible
   	        // while the download holds up the loop.
   	        if (refresh) {
   	        	x = (scr_w - bmpTraf.getWidth())/2;
   	        	y = (scr_h - bmpTraf.getHeight())/2;
   	        	g.drawImage(bmpTraf, x, y, Graphics.TOP | Graphics.LEFT);
   	        } 
   }
    
     
    /**
     * Returns the first run of digits and '-' in s1.s and leaves s1.s holding the text after the
     * character that ended the run; e.g. "12,34;" gives 12 and leaves "34;". A number with nothing
     * after it ends the loop instead: s1.s becomes empty and -1 is returned. The same -1 comes
     * back when no number is found or parsing fails, e.g. "1-2".
     */
    public int get_Number(StringObj s1)
    //                                    //
    // returns number found in incoming
    //
    { 
      String s = s1.s;
	  String temp = "";
	  int code = 0;
	  
      for (int i = 0; i < s.length(); i++) {
    	code = s.charAt(i);
        if (((code >= 48) && (code <= 57)) || (s.charAt(i) == '-')) {
  	      temp += s.charAt(i);
        } else if (temp != "") {
	      s1.s = s.substring(i + 1, s.length());
	      int res = -1;
	      try {
	        res = Integer.parseInt(temp); 
	      } catch(Exception error) {
		    System.out.println("Caught Exception: " + error.toString());
	      } 
	      return (res);      	 
         }	    	  
      }
      s1.s = "";
      return (-1);
    }
    
    /**
     * Shifts characters 0xC0–0xFF by 0x350 into 0x410–0x44F and copies all others unchanged; e.g.
     * 0xE0 becomes 0x430. Both branches apply the same shift.
     */
    public static String WinToUtf(String s) {
        if (s == null) {
          return null;
        }
        StringBuffer sb = new StringBuffer();
        int c;
        for (int i = 0; i < s.length(); i++) {
          c = s.charAt(i);
          if (c >= 0xE0 && c <= 0xFF) {
	        c = 0x410 + (c - 0xC0);
          } else if (c >= 0xC0 && c <= 0xDF) {
	        c = 0x410 + (c - 0xC0);
	      }
 	        sb.append((char)c);
        }
        return sb.toString();
    }    

    /**
     * Fetches the segment text and rebuilds arrLines on the loop thread, so frames wait for it.
     * Any exception is printed; if it comes before the list is cleared, the previous segments
     * stay.
     */
    public void operate_traf () {
      HttpConnection connection = null;
      InputStream inputstream = null;
      try { 
   	    connection = (HttpConnection) Connector.open("http://traffic.example/trafficm.php");
   	    // Print the status line
   	    System.out.println("Status Line Code: " + connection.getResponseCode());
        System.out.println("Status Line Message: " + connection.getResponseMessage());
        if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
          // Get the HTTP version from the status line
          System.out.println( connection.getHeaderField(0)+" "+ connection.getHeaderFieldKey(0));
          // Get Date header
          System.out.println("Header Field Date: " + connection.getHeaderField("date"));
		  // Open the stream from the connection
   	      inputstream = connection.openInputStream();
   	      // Get the content length
   	      int length = (int) connection.getLength();
   	      String str;
   	      // With a known length, reads at most that many bytes in chunks, stopping early at end of
   	      // stream; otherwise reads byte by byte until end of stream.
   	      if (length >= 0) {
   	        // grow the buffer as data arrives instead of sizing it from the header
   	        ByteArrayOutputStream received = new ByteArrayOutputStream();
   	        byte chunk[] = new byte[1024];
   	        // read() may return fewer bytes than requested
   	        int off = 0;
   	        int n;
   	        while (off < length && (n = inputstream.read(chunk, 0, Math.min(chunk.length, length - off))) != -1) {
   	          received.write(chunk, 0, n);
   	          off += n;
   	        }
   	        // Bytes become characters with the platform default encoding before WinToUtf remaps
   	        // them.
   	        str = new String(received.toByteArray());
   	        received.close();
   	      } else {
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
 
            // Read the stream into an expandable byte stream and convert it into String
            int ch;
            while ((ch = inputstream.read()) != -1) {
              bytestream.write(ch);
            }
            str = new String(bytestream.toByteArray());
            bytestream.close();
        }
   	        // Parse the lines: a color followed by point chains, each chain ended by 0
   	        arrLines.removeAllElements();
   	        
   	        StringObj s = new StringObj();
  		    s.s = WinToUtf(str);
    		int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
  	        int color = -1;
  
  	        color = get_Number(s);
  	        if (color != -1) {
  		      // E.g. "1,10,20,30,40,0,2,..." gives color 1 and one segment (10,20)-(30,40), stops
  		      // at the 0, and reads 2 as the next color.
  		      while (s.s.length() > 0) {
  		         x1 = get_Number(s);
  		         y1 = get_Number(s);
  			     x2 = get_Number(s);
  			    // Each new point closes a segment from the previous one, so n points give n - 1
  			    // segments; x = 0 or the end of the text ends the chain, so no point can sit at x = 0.
  			    while (x2 != 0 && s.s.length() > 0) {
  				  // add new line to vector
  				  TrafLine tempLine = new TrafLine();
  				  tempLine.color = color;
  				  y2 = get_Number(s);
  				  tempLine.x1=x1; tempLine.y1 = y1; tempLine.x2 = x2; tempLine.y2 = y2; 
  				  arrLines.addElement(tempLine);
  				  x1 = x2; y1 = y2; x2 = get_Number(s);
  			    }
  			    // The chain-ending 0 is read without a y, so the next number is the color.
  			    color = get_Number(s);
  		     }
  	       } 

         }

      } catch(Exception error) {
   	    System.out.println("Caught Exception: " + error.toString());
      } finally {
  	    // close the stream and the connection
  	    if (inputstream != null) { try {inputstream.close();} catch(Exception e1){} }
  	    if (connection != null) { try {connection.close();} catch(Exception e1){}  }
      }
        
    }
    
    public void run() {
    	setFullScreenMode(true);
    	Graphics g = getGraphics ();
    	scr_w = getWidth();
    	scr_h = getHeight();
    	// init 
       counti = scr_w/W+2;
       countj = scr_h/H+2;
       // At 33 ms this is 909 frames; starting at 839 puts the first download on the 71st frame.
       int refresh_count=30000/RenderSpeed;
       int counter = refresh_count - 70;
       // Loads the first tiles before the first Draw.
       Process ();
		// Main-Loop
		while (looping) {
			// If we aren't paused, the gameloop runs
			if (!paused) {
				// process
				if (counter==refresh_count) {
					counter = 0;
					refresh = true;
				} else {
					counter++;
				}
				// Skipping Process on the refresh frame keeps the view still while the overlay
				// shows.
				if (!refresh) {
					Process ();
				}
				// Display the graphics
				Draw (g);
				// Flush the graphics
				flushGraphics ();
				if (refresh) { 
					refresh = false;
					operate_traf ();
				}
				// Delay
				try {
					Thread.sleep (RenderSpeed);
				} catch (InterruptedException ex) {
					ex.printStackTrace ();
				}
			}
		}
		// Unload
		bg =null;
	} 

}
