// Stand-in for the web browser with its Java Plug-in, which exists nowhere here.
// It is the applet's AppletStub: code base the current folder, parameter fileName
// the song it is given. page() plays the page's script: each line of the input
// names one of the applet's public methods and its number arguments, and what
// the method returns is written out; at the end of input the page is left (stop(),
// destroy()) and the browser closes.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class Browser implements AppletStub {

  private String fileName;

  public Browser( String fileName ){
    this.fileName = fileName;
  }

  public static void page( Applet applet, InputStream input ){
    applet.start();
    Scanner in = new Scanner( input );
    while ( in.hasNextLine() ){
      String[] words = in.nextLine().trim().split( "\\s+" );
      if ( words[0].length() == 0 ) continue;
      try {
        call( applet, words );
      } catch ( Exception e ){
        System.out.println( words[0] + ": " + ( e.getCause() == null ? e : e.getCause() ) );
      }
    }
    applet.stop();
    applet.destroy();
    System.exit( 0 );
  }

  private static void call( Applet applet, String[] words ) throws Exception {
    for ( Method m : applet.getClass().getMethods() ){
      if ( !m.getName().equals( words[0] ) || m.getParameterCount() != words.length - 1 ) continue;
      Object[] args = new Object[words.length - 1];
      for ( int i = 0 ; i < args.length ; i++ ){
        if ( m.getParameterTypes()[i] == float.class ) args[i] = Float.valueOf( words[i + 1] );
        else args[i] = Integer.valueOf( words[i + 1] );
      }
      Object result = m.invoke( applet, args );
      if ( m.getReturnType() != void.class ) System.out.println( words[0] + " = " + result );
      return;
    }
    throw new NoSuchMethodException( words[0] );
  }

  /**
   * Always true here; a browser's stub reports the applet active only between start() and stop().
   */
  public boolean isActive(){
    return true;
  }

  public URL getDocumentBase(){
    return getCodeBase();
  }

  public URL getCodeBase(){
    try {
      return new File( "" ).getAbsoluteFile().toURI().toURL();
    } catch ( MalformedURLException e ){
      throw new IllegalStateException( e );
    }
  }

  public String getParameter( String name ){
    return name.equals( "fileName" ) ? fileName : null;
  }

  public AppletContext getAppletContext(){
    return null;
  }

  public void appletResize( int width, int height ){
  }
}
