import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The applet as MyApplet.main joins it to the browser stand-in, with the sample song;
// what it calls on the page is what the LiveConnect stand-in writes to standard output.
public class MyAppletTest {

  /**
   * Keeps the real standard output so restore can put it back; without that, output from later
   * tests would stay captured in the buffer.
   */
  private PrintStream out = System.out;
  private ByteArrayOutputStream page = new ByteArrayOutputStream();
  private MyApplet applet;

  @Before
  public void load(){
    // Autoflush pushes each println into the buffer at once, and the redirect comes before open,
    // so the page calls made during init are captured too.
    System.setOut( new PrintStream( page, true ) );
    applet = open( "song.mid" );
  }

  @After
  public void restore(){
    System.setOut( out );
  }

  private MyApplet open( String song ){
    MyApplet applet = new MyApplet();
    // The stub must be set before init, because init asks it for the fileName parameter and the
    // code base.
    applet.setStub( new Browser( song ) );
    applet.init();
    return applet;
  }

  // what the applet called on the page since the last look
  private String page(){
    String calls = page.toString();
    // Clearing the buffer means the next page() returns only the calls made after this one.
    page.reset();
    return calls;
  }

  private Sequencer player() throws Exception {
    Field gPlayer = MyApplet.class.getDeclaredField( "gPlayer" );
    // gPlayer is private, so access must be forced before get can read it.
    gPlayer.setAccessible( true );
    return (Sequencer) gPlayer.get( applet );
  }

  // the note-on messages of a track of the sequence the applet plays: 0 treble, 1 bass, 2 bass chords
  private List<ShortMessage> noteOns( int track ) throws Exception {
    Track t = player().getSequence().getTracks()[track];
    List<ShortMessage> notes = new ArrayList<>();
    for ( int i = 0 ; i < t.size() ; i++ ){
      MidiMessage m = t.get( i ).getMessage();
      // getCommand drops the channel bits, so note-ons on any channel count; note-offs and meta
      // events are skipped.
      if ( m instanceof ShortMessage && ((ShortMessage) m).getCommand() == ShortMessage.NOTE_ON ) notes.add( (ShortMessage) m );
    }
    return notes;
  }

  private List<Integer> notes( int track ) throws Exception {
    List<Integer> notes = new ArrayList<>();
    for ( ShortMessage m : noteOns( track ) ) notes.add( m.getData1() );
    return notes;
  }

  private int volume( int track ) throws Exception {
    int volume = 0;
    // The loudest velocity among the track's note-ons, or 0 when there are none or all are silent;
    // this is how a disabled side shows up.
    for ( ShortMessage m : noteOns( track ) ) volume = Math.max( volume, m.getData2() );
    return volume;
  }

  @Test
  public void loadingTellsThePageTheSong(){
    // The trailing empty string makes the joined text end with a line separator, as the last
    // println does.
    assertEquals( String.join( System.lineSeparator(),
        "setLength [1200]",
        "addTrebleEvent [5, 100]", "addTrebleEvent [5, 200]",
        "addTrebleEvent [10, 300]", "addTrebleEvent [11, 300]", "addTrebleEvent [10, 400]", "addTrebleEvent [11, 400]",
        "setSongPercentage [500]", "createSongSeparator",
        "addTrebleEvent [20, 600]", "addTrebleEvent [20, 800]", "addTrebleEvent [2, 1000]", "addTrebleEvent [2, 1100]",
        "addBassEvent [2, 100]", "addBassEvent [2, 200]", "addBassEvent [6, 600]", "addBassEvent [6, 800]",
        "addBassEvent [0, 300]", "addBassEvent [0, 400]",
        "readyToPlay", "activate", "" ), page() );
  }

  @Test
  public void aSongThatCantBeReadIsAlerted(){
    // Discards the setUp applet's init output, so only the second applet's alert is compared.
    page();
    open( "missing.mid" );
    assertEquals( "doAlert [no se pudo leer el midi missing.mid]" + System.lineSeparator(), page() );
  }

  @Test
  public void startMidiPlaysAndStopMidiOrLeavingThePageHold() throws Exception {
    int start = applet.giveTime();
    applet.startMidi();
    // Playback runs for 1.5 s, so the position must have moved past where it started.
    Thread.sleep( 1500 );
    applet.stopMidi();
    int stopped = applet.giveTime();
    assertTrue( stopped > start );
    Thread.sleep( 500 );
    assertEquals( stopped, applet.giveTime() );
    applet.startMidi();
    applet.stop();
    stopped = applet.giveTime();
    Thread.sleep( 500 );
    assertEquals( stopped, applet.giveTime() );
    applet.start();
    Thread.sleep( 500 );
    assertTrue( applet.giveTime() > stopped );
    // destroy must also close the sequencer read through reflection.
    applet.destroy();
    assertFalse( player().isOpen() );
  }

  @Test
  public void gotoTickMovesThePosition(){
    applet.gotoTick( 300 );
    assertEquals( 300, applet.giveTime() );
  }

  @Test
  public void setTempoIsWhatAlertTempoReports(){
    applet.setTempo( 90 );
    page();
    applet.alertTempo();
    assertEquals( "doAlert [90.0]" + System.lineSeparator(), page() );
  }

  @Test
  public void changePitchMovesEveryNote() throws Exception {
    List<List<Integer>> before = new ArrayList<>();
    for ( int t = 0 ; t < 3 ; t++ ) before.add( notes( t ) );
    applet.changePitch( 2 );
    applet.sumOctave();
    applet.substractOctave();
    // The shift is 2, +12, -12, +12 = 14 semitones, so every note on all three tracks moves up by
    // 14.
    applet.sumOctave();
    for ( int t = 0 ; t < 3 ; t++ ){
      List<Integer> after = notes( t );
      assertEquals( before.get( t ).size(), after.size() );
      for ( int i = 0 ; i < after.size() ; i++ ) assertEquals( before.get( t ).get( i ) + 14, (int) after.get( i ) );
    }
    page();
    applet.alertTono();
    assertEquals( "doAlert [el tono es 14]" + System.lineSeparator(), page() );
    // at tono 62 a treble note passes 127: the song stays as it was, at tono 50
    for ( int i = 0 ; i < 4 ; i++ ) applet.sumOctave();
    assertTrue( page().contains( "doAlert [fallo con el tono de 62]" ) );
    applet.alertTono();
    assertEquals( "doAlert [el tono es 50]" + System.lineSeparator(), page() );
    assertEquals( before.get( 0 ).get( 0 ) + 50, (int) notes( 0 ).get( 0 ) );
  }

  @Test
  public void changeVolumeSetsTheVelocities() throws Exception {
    applet.changeVolume( 50, 70 );
    for ( int t = 0 ; t < 3 ; t++ ){
      // Track 0 takes the first volume, and tracks 1 and 2 take the second.
      for ( ShortMessage m : noteOns( t ) ) assertEquals( t == 0 ? 50 : 70, m.getData2() );
    }
  }

  @Test
  public void trebleAndBassGoOffAndOnAtTheirVolumes() throws Exception {
    applet.changeVolume( 50, 70 );
    applet.disableTreble();
    assertEquals( 0, volume( 0 ) );
    assertTrue( volume( 1 ) == 70 && volume( 2 ) == 70 );
    // Enabling restores the volume set earlier (50), not a default, so each side keeps its own
    // volume.
    applet.enableTreble();
    assertEquals( 50, volume( 0 ) );
    applet.disableBass();
    assertTrue( volume( 1 ) == 0 && volume( 2 ) == 0 );
    assertEquals( 50, volume( 0 ) );
    applet.enableBass();
    assertTrue( volume( 1 ) == 70 && volume( 2 ) == 70 );
  }

  @Test
  public void createLoopLoopsTicks100To1000() throws Exception {
    applet.createLoop();
    assertEquals( 100, player().getLoopStartPoint() );
    assertEquals( 1000, player().getLoopEndPoint() );
    assertEquals( Sequencer.LOOP_CONTINUOUSLY, player().getLoopCount() );
    // Creating the loop also moves the position to the loop start.
    assertEquals( 100, applet.giveTime() );
  }

  @Test
  public void enterFrameReachesThePage(){
    page();
    applet.enterFrame();
    assertEquals( "enterFrame" + System.lineSeparator(), page() );
  }

  @Test
  public void checkAnswersTheHeldButtons(){
    applet.gotoTick( 150 );
    // At tick 150, button 5 with -1 answers 1 and sets the direction to 1, while button 4 answers
    // 0.
    assertEquals( 1, applet.check( 5, -1 ) );
    assertEquals( 1, applet.getDir() );
    assertEquals( 0, applet.check( 4, -1 ) );
    assertEquals( 0, applet.check( 5, 200 ) );
    assertEquals( 1, applet.check( 10, 399 ) );
    assertEquals( 0, applet.getDir() );
  }

  @Test
  public void noteByNoteStepsFromChordToChord(){
    applet.gotoTick( 50 );
    applet.goToNextNote();
    assertEquals( 100, applet.giveTime() );
    applet.goToNextNote();
    assertEquals( 300, applet.giveTime() );
    applet.goToPrevNote();
    // Stepping back from 300 lands one tick before the 200 event.
    assertEquals( 199, applet.giveTime() );
    applet.gotoTick( 650 );
    applet.reviewPastN( 2 );
    assertEquals( 199, applet.giveTime() );
    applet.gotoTick( 1050 );
    applet.goToNextNote();
    // From tick 1050, the next-note step leaves the position unchanged.
    assertEquals( 1050, applet.giveTime() );
  }

  @Test
  public void theStartCommandTakesThePagesCalls() throws Exception {
    Process java = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "--limit-modules", "java.se",
        "-cp", "target/classes", "MyApplet", "song.mid" ).redirectErrorStream( true ).start();
    java.getOutputStream().write( "changePitch 2\nalertTono\ngotoTick 50\ngoToNextNote\ngiveTime\n".getBytes() );
    // Closing the input ends the script, so the browser stub stops and destroys the applet and
    // exits with status 0.
    java.getOutputStream().close();
    // All output is read before waitFor, so the child never blocks on a full pipe.
    String output = new String( java.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
    assertTrue( java.waitFor( 60, TimeUnit.SECONDS ) );
    assertEquals( output, 0, java.exitValue() );
    assertTrue( output, output.contains( "readyToPlay\nactivate\n" ) );
    assertTrue( output, output.contains( "doAlert [el tono es 2]\n" ) );
    // The browser stub prints a method's return value as "name = value"; 100 matches the first
    // next-note step from tick 50.
    assertTrue( output, output.contains( "giveTime = 100\n" ) );
  }
}
