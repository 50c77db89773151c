/*
 * Loads a MIDI file named by the page relative to the applet's code base, then rebuilds its tracks
 * 2, 3 and 4 (treble, bass and bass chords) into a new sequence, remapping every note through
 * lookup tables with a pitch offset and per-part volumes. The rebuilt sequencer replaces gPlayer
 * each time, so every option change (part toggles, volume, pitch) saves tick and tempo, rebuilds,
 * restores them and restarts if playing. During the first rebuild the treble and bass note ticks
 * are recorded and sent to the page, and init turns the treble ticks into a per-button state
 * table. check and the step methods use that table to walk the song one note change at a time on a
 * separate synthesizer. The page is driven throughout by JavaScript calls on the window object.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.swing.JTextArea;

import netscape.javascript.JSObject;

public class MyApplet extends Applet {

  // LAS OPCIONES //
  int tono = 0;              // el tono actual de la canción
  /**
   * When false, playSong forces the bass volume to 0; the bass part is still built.
   */
  boolean conBajo;          // con bajo la canción?
  /**
   * When false, playSong forces the treble volume to 0; the treble part is still built.
   */
  boolean conTeclado;       // con teclado la canción?
  /**
   * Set true by the step methods and false by startMidi; changePitch re-sounds the current step
   * only while it is true.
   */
  boolean notaxnota = false; // si es que estamos en notaxnota (pasado o no)


  // FIELDS OF THE APPLET POR VER - NO TOQUES
  Sequencer player  = null;
  private JSObject win;
  private int refreshSpeed;
  MidiChannel[] channels;
  private ArrayList<Integer>[] note = new ArrayList[50];
  /**
   * Sequencer holding the loaded file; tracks is read from its sequence and is the source of every
   * rebuild.
   */
  private Sequencer aux;
  private Sequence seq;
  private Track[] tracks;
  /**
   * Sequencer currently in control; each playSong call replaces it with a freshly built one.
   */
  private Sequencer gPlayer  = null; // For Midi
  /**
   * Last tick requested by gotoTick or reached while stepping.
   */
  private long pos;
  private boolean isPlaying;
  /**
   * True until the first playSong finishes; event lists are filled and reported to the page only
   * then, so later rebuilds do not add duplicate events.
   */
  private boolean first = true;
  /**
   * state[button][tick] is true while that treble button is held; filled in init and read by
   * check.
   */
  private boolean[][] state;
  /**
   * Per treble button (track-2 note minus 24), the ticks of its note events in track order; init
   * reads them as start/end pairs.
   */
  private ArrayList<Integer>[] event = new ArrayList[64];
  private boolean[][] stateBajos;
  /**
   * Indexed by note-48+2*((note-48)/2+1): note 48 gives 2, note 49 gives 3, note 50 gives 6, note
   * 59 gives 23.
   */
  private ArrayList<Integer>[] eventBajos = new ArrayList[26];
  private boolean[][] stateBajosAcordes;
  /**
   * Indexed by pos+(pos/2)*2 for the matched chord position: 0 gives 0, 2 gives 4, 11 gives 21.
   */
  private ArrayList<Integer>[] eventBajosAcordes = new ArrayList[26];
  /**
   * init sets its first tick-length entries to -1.
   */
  private int[] fuelle;
  /**
   * Set by check: 0 for an even button, 1 for an odd one, and -1 until a check succeeds.
   */
  private int dir ;

  // INITIAL CONSTANTS
   int acorSol[] = new int[] { 51, 49, 36, 40, 41, 43, 45, 46, 48, 50, 53, 52, 57, 55, 60, 58, 65, 62, 69, 64, 42, 44, 31, 35, 36, 38, 
                                  40, 41, 43, 45, 48, 47, 52, 50, 55, 53, 60, 57, 64, 59, 67, 62, 37, 39, 31, 33, 35, 36, 38, 40, 43, 42,
                                  47, 45, 50, 48, 55, 52, 59, 54, 62, 57 };
                                  
    /**
     * Bass output table indexed by track-3 note minus 48, so only notes 48 to 59 have an entry.
     */
    int acorSolBajos[] = new int[] { 55, 50, 48, 55, 53, 48, 52, 57, 57, 50, 58, 58 };
    
    /**
     * Each entry is compared with the sum of noteToBit over a chord's three notes; the matching
     * index selects from nuevoAcorde.
     */
    int refBajoAcordes[] = new int[] { 145, 137, 290, 274, 580, 548, 1160, 1096, 2320, 2192, 4609, 4353 };
    
    /**
     * Bit masks; each set bit j sounds bitToNote[j].
     */
    int nuevoAcorde[] = new int[] { 2180, 580, 145, 2180, 4609, 145, 2320, 16401, 16402, 548, 32804, 32804 };
    
    /**
     * Bits 0 to 11 give notes 48 to 59 and bits 12 to 15 give 41, 43, 45 and 46, the inverse of
     * noteToBit.
     */
    int bitToNote[] = new int[] {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 41, 43, 45, 46};


    String fileName; // midi filename
    URL path;
    URL codeBase;    // the applet's home - the "root" for all lookups
    AppletContext context; //handle to the web page / frame
    URLConnection conn = null;
    DataInputStream data = null;
    String line;
    StringBuffer buf = new StringBuffer();
    JTextArea ta;
    /**
     * Sequence read from the file and the sequencer first opened on it (the same object as aux).
     */
    Sequence sequence ;
    Sequencer sequencer ;
    
    /**
     * Tempo in BPM restored after stepping and on start; stopMidi and changePitch save the live
     * tempo here.
     */
    private float tempo = 120f;
    /**
     * Velocity used by noteOn for step-by-step notes.
     */
    private int notaxnotaVol = 30;
    /**
     * Last volumes from changeVolume, reused when a part is toggled.
     */
    private int trebleVolume = 100;
    private int bassVolume = 100;
    
  
  /**
   * Runs outside a browser: args[0] is required to build the stub, then the applet is initialised
   * and handed to Browser.page with standard input.
   */
  public static void main( String[] args ){
  MyApplet main = new MyApplet();
  main.setStub( new Browser( args[0] ) );
  main.init();
  Browser.page( main , System.in );
  }
  
  
  public void init() { // Cuando abro el applet
   
    // Taken first because alert and every page call go through win.
    win = JSObject.getWindow(this);
   try{
        // A separate synthesizer sounds step-by-step notes on channel 0 with program 21; if this
        // fails, channels stays null.
        Synthesizer synthesizer = MidiSystem.getSynthesizer();
        synthesizer.open();
        channels = synthesizer.getChannels();
        channels[0].programChange( 21 );
      }catch(Exception e){
        e.printStackTrace( );
       }
    // 64 buttons by 640000 ticks; check assumes every tick it receives is below 640000.
    state = new boolean[64][640000];
    for ( int i=0 ; i<acorSol.length ; i++ ){
    event[i] = new ArrayList();
    }
    // Only lists 0 to 23 are allocated for both bass tables.
    for ( int i=0 ; i<24 ; i++ ){
    eventBajos[i] = new ArrayList();
    }
    for ( int i=0 ; i<24 ; i++ ){
    eventBajosAcordes[i] = new ArrayList();
    }
    isPlaying = false;
    dir=-1;
    fuelle = new int[1000000];
    context = getAppletContext();
    fileName = getParameter("fileName");
    codeBase = getCodeBase();  // Grab the URL of the applet to load files relative to it

    // Load failures are swallowed here; seq then stays null and the check below alerts and aborts
    // init.
    try {
    path = new URL(codeBase.toString()+fileName); 
    sequence = MidiSystem.getSequence(path);  
        sequencer = MidiSystem.getSequencer();
        sequencer.open();
        sequencer.setSequence(sequence) ;
        aux = sequencer;
        seq = aux.getSequence();
        tracks = seq.getTracks();
        // Mutes track 2 on the loaded sequencer; what plays later is the rebuilt sequencer.
        aux.setTrackMute(2,true);
    } catch (MalformedURLException ex) {
    } catch(IOException ie){
    }catch(MidiUnavailableException me){
    }catch(InvalidMidiDataException ie){
    }
    if (seq == null){
      alert("no se pudo leer el midi "+fileName);
      return;
    }
    
    // fuelle has 1,000,000 slots, so this loop needs a tick length below that.
    int len = (int) seq.getTickLength();
    for ( int i=0 ; i<len ; i++ ) fuelle[i] = -1 ;
    Integer[] arg = new Integer[1];
    arg[0] = len;
    win.call("setLength",arg);
    // gPlayer starts as the loaded sequencer; the first playSong does not close it because first
    // is still true.
    gPlayer = aux;
    try{   
            conBajo = true;
            conTeclado = true;
            // First build at full volume with both parts on, which also fills the event lists.
            playSong( tono , 100 , 100 );
            // Each start/end pair marks ticks [start, end): event[3] = [100,150,300,320] sets
            // ticks 100–149 and 300–319; an unpaired last entry is ignored.
            for ( int i=0 ; i<acorSol.length ; i++ ){
              for ( int j=0 ; j+1<event[i].size() ; j+=2 ){
                for ( int t=event[i].get(j) ; t<event[i].get(j+1) ; t++ ) state[i][t] = true;
              }
            }
    }
    catch(Exception e){
            e.printStackTrace( );
       }

       
    
    // Tick 1 rather than 0, as gotoTick also does.
    gPlayer.setTickPosition(1);
    stopMidi();
    win.call("activate",null);
    isPlaying=false;
  } 
  /**
   * Steps back n note changes; each step does nothing while playing.
   */
  public void reviewPastN( int n ){
    for (int i = 0; i < n; i++){
      goToPrevNote();
    }
  }

  /**
   * Fixed loop from tick 100 to 1000, repeated until the loop count changes, starting at 100.
   */
  public void createLoop(){
    gPlayer.setLoopStartPoint(100);
    gPlayer.setLoopEndPoint(1000);
    gPlayer.setLoopCount(Sequencer.LOOP_CONTINUOUSLY);
    gPlayer.setTickPosition(100);
  }
  public void noteOff( int nota ){
    channels[0].noteOff( nota );
  }
  public void noteOn( int nota ){
    channels[0].noteOn( nota, notaxnotaVol );
  }

  /**
   * The first stop acts on the old sequencer; playSong replaces gPlayer, so the later stop, seek
   * and tempo act on the new one.
   */
  public void enableTreble(){
    conTeclado = true ; 
    long pos = gPlayer.getTickPosition();
    float sp = gPlayer.getTempoInBPM();
    gPlayer.stop();
    try{   
        playSong(tono, trebleVolume , bassVolume);
    }   
    catch(Exception e){
        e.printStackTrace( );
    }
    gPlayer.stop();
    gPlayer.setTickPosition(pos);  
    gPlayer.setTempoInBPM(sp);
    if (isPlaying) gPlayer.start();
  }
  
  /**
   * Same rebuild pattern as enableTreble, with the treble volume forced to 0.
   */
  public void disableTreble(){
    conTeclado = false ;
    long pos = gPlayer.getTickPosition();
    float sp = gPlayer.getTempoInBPM();
    gPlayer.stop();
    try{   
        playSong( tono , trebleVolume , bassVolume );
    }
    catch(Exception e){
      e.printStackTrace( );
    }
     gPlayer.stop();
     gPlayer.setTickPosition(pos);  
     gPlayer.setTempoInBPM(sp);
     if (isPlaying) gPlayer.start();
  }

  /**
   * Stores both volumes so later part toggles rebuild with them, then rebuilds and restores tick
   * and tempo.
   */
  public void changeVolume( int trebleVol, int bassVol ){
    trebleVolume = trebleVol;
    bassVolume = bassVol;
    float tempo = gPlayer.getTempoInBPM();
    long tick = gPlayer.getTickPosition();
    try{   
        playSong( tono , trebleVol , bassVol );
    }
    catch(Exception e){
      alert("problemas con el volume");
      e.printStackTrace( );
    }
     gPlayer.stop();
     gPlayer.setTickPosition(tick);
     gPlayer.stop();
     gPlayer.setTempoInBPM(tempo);
     gPlayer.stop();
     if (isPlaying) gPlayer.start();
  }

  /**
   * Same rebuild pattern, with the bass and chord volume forced to 0.
   */
  public void disableBass(){
    conBajo = false;
    long pos = gPlayer.getTickPosition();
    float sp = gPlayer.getTempoInBPM();
    gPlayer.stop();
    try{   
        playSong( tono , trebleVolume , bassVolume );
    }
    catch(Exception e){
      e.printStackTrace( );
    }
     gPlayer.stop();
     gPlayer.setTickPosition(pos); 
     gPlayer.setTempoInBPM(sp); 
     if (isPlaying) gPlayer.start();
  }

  public void enableBass(){
    conBajo = true ; 
    long pos = gPlayer.getTickPosition();
    float sp = gPlayer.getTempoInBPM();
    gPlayer.stop();
    try{   
        playSong(tono, trebleVolume , bassVolume);
    }
    catch(Exception e){
      alert("fallo");
      e.printStackTrace( );
    }
     gPlayer.stop();
     gPlayer.setTickPosition(pos);
     gPlayer.setTempoInBPM(sp);
     if (isPlaying) gPlayer.start();
  }
  public void sumOctave(){
    changePitch( 12 );
  }
  public void substractOctave(){
    changePitch( -12 );
  }

  /**
   * Stepping back then forward re-sounds the current step at the new velocity; both calls return
   * early while playing.
   */
  public void changeNotaxNotaVol( int vol ){
    notaxnotaVol = vol;
    goToPrevNote();
    goToNextNote();
  }

  /**
   * Step notes include tono, so allNotesOff runs before tono changes to silence them at the old
   * offset; on failure tono is reverted.
   */
  public void changePitch( int change){
      long pos = gPlayer.getTickPosition();
      float sp = gPlayer.getTempoInBPM();
      tempo = sp;
      gPlayer.stop();
      try{   
          allNotesOff();
  		  tono += change;
          playSong(tono, trebleVolume , bassVolume);
      }
      catch(Exception e){
        alert("fallo con el tono de "+tono);
        tono -= change;
        e.printStackTrace( );
       }
      gPlayer.stop();
      gPlayer.setTickPosition(pos);
      gPlayer.setTempoInBPM(sp);
      // startMidi clears notaxnota, so the re-sound below runs only when stopped.
      if (isPlaying) this.startMidi();
      if (notaxnota){
        allNotesOff();
        goToPrevNote();
        goToNextNote();
      }

  }

  public void alert(String msg){
    String[] arg = new String[1];
    arg[0] = msg;
    win.call("doAlert",arg);
  }

  /**
   * pos keeps the requested tick, but tick 0 is sent as 1.
   */
  public void gotoTick( int time ){
    pos =  time;
  	float sp = gPlayer.getTempoInBPM();
  	tempo = sp;
    if (time == 0) time++;  
    gPlayer.stop();
    gPlayer.setTickPosition(time);
	gPlayer.setTempoInBPM(sp);
    gPlayer.stop();
    if (isPlaying) gPlayer.start();
  }
  
  public void setTempo( float  tempo1 ){
  	tempo = tempo1;
  	gPlayer.setTempoInBPM(tempo);
  }
  
  public void alertTempo(){
    aux = gPlayer;
    alert(""+gPlayer.getTempoInBPM()); 
  }


  public void alertTono(){
    aux = gPlayer;
    alert("el tono es "+Integer.toString(tono)); 
  }

  

  /**
   * Eight characters, most significant bit first: byte -112 gives "10010000".
   */
  public static String bits(byte b) {
    String bits = "";
    for( int bit = 7; bit >= 0; bit-- ) {
      bits += ((b >>> bit) & 1) ;
    }
    return bits;
  }
  
 /**
  * Reads the string as unsigned binary: "10010000" gives 144, so bits followed by convertBits maps
  * a byte to 0–255.
  */
 public int convertBits( String bits ){
   int res = 0;
   int size = bits.length();
   for ( int i = size - 1 ; i >= 0; i--){
     if (bits.charAt(i)=='1') res+=(1<<(size-i-1)); 
   }
   return res;
  }
  

 public void setnotaxnota( int val ){
   Integer[] arg = new Integer[1];
   arg[0] = val; 
   win.call("setnotaxnota",arg); 
   if (isPlaying){
     return ;
   }
 }
 
/**
 * Collects buttons held at the current tick, then walks back one tick at a time to the first tick
 * with a non-empty, different set, seeks there and swaps the sounding notes.
 */
public void goToPrevNote(){
  notaxnota = true;
  setnotaxnota(1);
  setnotaxnota(1);
  if (isPlaying) return;
  ArrayList<Integer> old = new ArrayList<Integer>();
  ArrayList<Integer> act = new ArrayList<Integer>();
  int time = giveTime();
  // Both lists are built in ascending button order, so the element-by-element comparison below is
  // consistent.
  for ( int i=0 ; i<acorSol.length ; i++ ){
    if (check(i,time)==1) old.add(i);
  }
   while (true){
     act = new ArrayList();
     time--;
     pos = time;
     // Before tick 0, all step notes are silenced and the position is left unchanged.
     if (pos<0){
        pos = 0;
              this.allNotesOff();
              return;
     }
     for ( int i=0 ; i<acorSol.length ; i++ ) if (check(i,time)==1) act.add(i);
     if (act.size()==0) continue;
     if (act.size()==old.size()){
     boolean flag = false;
         for ( int i = 0; i<act.size() ;i++){
           if (act.get(i)!=old.get(i)) flag = true;
         }
         if (!flag) continue;
     }   
     gPlayer.setTickPosition(pos);
     gPlayer.setTempoInBPM(tempo);
     // acorSol+24+tono matches the pitch playSong gives treble notes.
     for ( int i=0 ; i<old.size() ; i++ ) noteOff( acorSol[old.get(i)] +24+tono);
     for ( int i=0 ; i<act.size() ; i++ ) noteOn( acorSol[act.get(i)] +24+tono);
     break;
   }
}
 
 /**
  * Mirror of goToPrevNote, walking forward and stopping before the song's last tick.
  */
 public void goToNextNote(){
   notaxnota = true;
   setnotaxnota(1);
   if (isPlaying) return;
  ArrayList<Integer> old = new ArrayList<Integer>();
  ArrayList<Integer> act = new ArrayList<Integer>();
  int time = giveTime();
  for ( int i=0 ; i<acorSol.length ; i++ ){
    if (check(i,time)==1) old.add(i);
  }
   while (true){
     act = new ArrayList();
     time++;
     pos = time;
     if (pos>gPlayer.getTickLength()-1){
        pos = gPlayer.getTickLength()-1;
              this.allNotesOff();
              return;
     }
     for ( int i=0 ; i<acorSol.length ; i++ ) if (check(i,time)==1) act.add(i);
     if (act.size()==0) continue;
     if (act.size()==old.size()){
     boolean flag = false;
         for ( int i = 0; i<act.size() ;i++){
           if (act.get(i)!=old.get(i)) flag = true;
         }
         if (!flag) continue;
     }   
     gPlayer.setTickPosition(pos);
     gPlayer.setTempoInBPM(tempo);
     for ( int i=0 ; i<old.size() ; i++ ) noteOff( acorSol[old.get(i)] +24+tono);
     for ( int i=0 ; i<act.size() ; i++ ) noteOn( acorSol[act.get(i)] +24+tono);
     break;
   }
}
 
/**
 * Silences every treble output note at the current tono.
 */
public void allNotesOff(){
for ( int i = 0 ;  i < acorSol.length ; i++ ) noteOff(acorSol[i]+ 24 + tono);
}

/**
 * time -1 means the current tick; on a hit it also sets dir from the button's parity.
 */
public int check( int button, int time ){
  if (time==-1) time = giveTime();
  if (state[button][time]){
    if (button%2==0) dir = 0;
    else dir = 1;
    return 1;
  }
  else return 0;
}

public int getDir(){
return dir;
}

  /**
   * Builds a PPQ-100 sequence with one track per part, opens a new sequencer on it and makes it
   * gPlayer.
   */
  public void playSong( int pitchChange ,  int trebleVolume , int bassVolume) throws Exception{
    if (!conTeclado) trebleVolume = 0;
    if (!conBajo) bassVolume = 0;
    Track track = null;
    Sequence seq = null;
    MidiEvent midiev = null;
    MidiMessage midimes = null;
    ShortMessage smsg = null;
    byte[] b = null;
    MidiEvent other = null;
    player  = MidiSystem.getSequencer();
    player.open();
    seq = new Sequence( Sequence.PPQ, 100); 
    track = seq.createTrack();
    
    //TREBLE PART
    for ( int i = 0; i < tracks[2].size() ; i++){
       midiev = tracks[2].get(i);
       midimes = midiev.getMessage();
       b = midimes.getMessage();
       String tmp = bits(b[0]);
       int message = convertBits(tmp);
       int note = -20;
       note = convertBits( bits(b[1]));     
       smsg = new ShortMessage( );
       smsg.setMessage( message, note, 100 );
       // Status bytes include the channel, so only channel-0 note on/off events are remapped;
       // other events are copied with their status, first data byte and 100.
       if ( message == ShortMessage.NOTE_ON || message == ShortMessage.NOTE_OFF ){
          tmp = bits(b[2]);
          int volume = convertBits(tmp);
          // Zero-velocity notes are not played; their tick is sent to the page as a song section
          // mark unless it equals the current song length.
          if (volume == 0){
            int tick1 = (int)midiev.getTick();
            Integer[] arg = new Integer[1];
            arg[0] = tick1;
            int len = getTickLen();
            if (tick1==len) continue;
            win.call("setSongPercentage",arg);
		    win.call("createSongSeparator",null);
            continue;
          }
          if (first){
            event[note-24].add((int)midiev.getTick());
            int note_1 = note-24;
            int tick1 = (int)midiev.getTick();
            Integer[] arg = new Integer[2];
            arg[0] = note_1;
            arg[1] = tick1;
            win.call("addTrebleEvent",arg);
          }
          note = acorSol[note-24];
          // Output note is acorSol[note-24]+24+pitchChange, keeping the original on/off status.
          smsg.setMessage( midimes.getStatus() , note + pitchChange + 24, trebleVolume ); 
       }
       // The 3 is replaced at once by the source tick.
       other = new MidiEvent( smsg, 3 );
	   other.setTick(  midiev.getTick() );
	   track.add( other );
    }
    //BASS PART
    track = seq.createTrack();
     for ( int i = 0; i < tracks[3].size() ; i++){
       midiev = tracks[3].get(i);
       midimes = midiev.getMessage();
       b = midimes.getMessage();
       String tmp = bits(b[0]);
       int message = convertBits(tmp);
       int note = -20;
       note = convertBits( bits(b[1]));     
       smsg = new ShortMessage( );
       smsg.setMessage( message, note, 100 );
       if ( message == ShortMessage.NOTE_ON || message == ShortMessage.NOTE_OFF ){
          if (first){
            eventBajos[note-48+2*((note-48)/2+1)].add((int)midiev.getTick());
            int note_1 = note-48+2*((note-48)/2+1);
            int tick1 = (int)midiev.getTick();
            Integer[] arg = new Integer[2];
            arg[0] = note_1;
            arg[1] = tick1;
            win.call("addBassEvent",arg);
          }
          note = acorSolBajos[note-48];
          // Output note is acorSolBajos[note-48]-12+pitchChange at bass volume.
          smsg.setMessage( midimes.getStatus() , note + pitchChange - 12 , bassVolume ); 
       }     
       other = new MidiEvent( smsg, 3 );
       other.setTick(  midiev.getTick() );
	   track.add( other );
	 }	
    
    //BASS-CHORDS PART
     track = seq.createTrack();
     for ( int i = 0; i < tracks[4].size() ; ){
       midiev = tracks[4].get(i);
       midimes = midiev.getMessage();
       b = midimes.getMessage();
       
       String tmp = bits(b[0]);
       int message = convertBits(tmp);
       int note = -20;
       note = convertBits( bits(b[1]));     
       
       smsg = new ShortMessage( );
       
       // Non-note events are not copied into the chord track.
       if ( message != ShortMessage.NOTE_ON && message != ShortMessage.NOTE_OFF ){
         smsg.setMessage( midimes.getStatus() , note , 100 );
         i++;
         continue;
       }
       tmp = bits(b[2]);
       int volume = convertBits(tmp);
       // Velocities 125 and 126 are skipped one event at a time.
       if (volume == 125 || volume==126 ) {
         i++;
         continue;
       }
       // a chord is read as three consecutive note events
       int note2 = -20;
       // Needs two more events after i; each chord is read as three consecutive events.
       midiev = tracks[4].get(i+1);
       midimes = midiev.getMessage();
       b = midimes.getMessage();
       note2 = convertBits( bits(b[1]));  
       int note3 = -20;
       midiev = tracks[4].get(i+2);
       midimes = midiev.getMessage();
       b = midimes.getMessage();
       note3 = convertBits( bits(b[1]));       
       
       int toRef1 =  noteToBit( note );
       int toRef2 =  noteToBit( note2 );
       int toRef3 =  noteToBit( note3 );
       // Three distinct notes give distinct bits, so the sum is their mask: 48, 52 and 55 give
       // 1+16+128=145, matching entry 0.
       int ref = toRef1 + toRef2 + toRef3;
       int pos = -1;
       
       for ( int j = 0 ; j < refBajoAcordes.length ; j++ ){
         if ( ref == refBajoAcordes[j] ) {
           pos = j;
           break;
         }
       }
       // On no match, only one event is skipped and matching retries from the next one.
       if (pos==-1){ 
         i++;
         continue;
       }

       // For entry 0, 2180 has bits 2, 7 and 11, sounding notes 50, 55 and 59 plus pitchChange.
       int newChord = nuevoAcorde[pos];
       if (first){
            eventBajosAcordes[pos+(pos/2)*2].add((int)midiev.getTick());
            int note_1 = pos+(pos/2)*2;
            int tick1 = (int)midiev.getTick();
            Integer[] arg = new Integer[2];
            arg[0] = note_1;
            arg[1] = tick1;
            win.call("addBassEvent",arg);
          }
       for ( int j = 0 ; j < 16 ; j++ ){
         int test = 1<<j;
         if ( ( newChord & test ) != test ) continue;
         note = bitToNote[j];
         
         smsg = new ShortMessage();
         smsg.setMessage( midimes.getStatus() , note + pitchChange  , bassVolume ); 
         other = new MidiEvent( smsg, midimes.getLength() );
         // midiev is now the third event, so chord notes take its tick and status.
         other.setTick(  midiev.getTick() );
	     track.add( other );
        }
       i+=3;

	 }
    player.setSequence(  seq );
    player.stop();
    player.setTempoInBPM(tempo);
    // The previous rebuilt sequencer is closed; on the first build the loaded one stays open.
    if (!first)
    gPlayer.close();
    gPlayer =  player;
    track = null;
    seq = null ;
    player = null;
    win.call("readyToPlay",null);
    
    first = false;
   }
   
   /**
    * Notes 48 to 59 map to bits 0 to 11; notes 41, 43, 45 and 46 map to bits 12 to 15.
    */
   private int noteToBit(int note){
     if (note == 41) return 4096;
     if (note == 43 ) return 8192;
     if (note == 45 ) return 16384;
     if (note == 46 ) return 32768;
     return 1<<(note-48) ;
   }
    
    
//  RELATED WITH PERFORMANCE
  
  public void stopMidi(){
    // Saves the live tempo so startMidi and stepping can restore it.
    isPlaying = false;
    tempo =  gPlayer.getTempoInBPM() ;
    gPlayer.stop();
  }
  

  /**
   * Leaves step mode, silences step notes, then starts and sets the saved tempo.
   */
  public void startMidi(){
 
  notaxnota = false;
  setnotaxnota(0);
  isPlaying = true;
  this.allNotesOff();
  gPlayer.start();  
  gPlayer.setTempoInBPM(tempo);

  }
  
  /**
   * Tick position truncated to int; check and the step methods index state with it.
   */
  public int giveTime(){
    return (int) gPlayer.getTickPosition();
  }
  
  public int getTickLen(){
    return (int) gPlayer.getTickLength();
  }



  // Asks the web page to handle a frame update.

  public void enterFrame() {
      // Forwards a frame update to the page's enterFrame function.
      win.call("enterFrame",null);
  }

  public void start() { // When the page is shown
    super.start();
    // Resumes playback only if it was playing before the page was hidden.
    if (isPlaying) gPlayer.start();
  }

  public void stop() { // When we close or otherwise the applet is aborted
    super.stop();
    if (isPlaying) gPlayer.stop();
  }

  public void destroy() {
    super.destroy();
    // gPlayer may still be null if loading failed in init.
    if (gPlayer != null) gPlayer.close();
  }

  
}
