// Stand-in for the Java Plug-in's LiveConnect window (the web page's script),
// which exists nowhere here: each call the applet makes on the page is written
// to standard output, the function's name and its arguments.
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

  public static JSObject getWindow( Applet applet ){
    return new JSObject();
  }

  public Object call( String function, Object[] args ){
    System.out.println( args == null ? function : function + " " + Arrays.toString( args ) );
    // Always null, unlike LiveConnect, which returns the script function's result.
    return null;
  }
}
