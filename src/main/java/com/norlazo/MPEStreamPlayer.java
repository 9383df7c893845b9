package com.norlazo;

import ca.raldaro.renririx.Environment;
import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.adapter.ConnectionAdapter;
import ca.raldaro.renririx.api.APIRuntimeException;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MPEStreamPlayer implements Runnable{
    public static final String TAG = MPEStreamPlayer.class.getName();

    private ConnectionAdapter connectionAdapter;
    int format;

    JSound sound;
    int frameSizeInBytes;
    int bufferLengthInBytes;
    int m_startSec = 0;
    int m_lengthSec;
    static final int BUFSIZE=4096;
    long	totalSamplesPlayed = 0;

    // watermarking buffers
    static short[] wmBuffer;
    static int wmSize;
    int wmPtr = 0;
    static byte[] wmByteBuffer;

	Vector Downloaders = new Vector(8, 4);

    Thread player=null;
	volatile InputStream inputStream=null;
	MPEStream mpeStream=null;
	MPEWaterMark waterMark=null;

	double m_Vol = 1.0;
	double m_VolSet = 1.0;
	int    m_Mute = 0;

    volatile String streamURL = null;
	String streamURL_Seek = null;
	String streamName = "";

	byte[] buffer=null;
	int bytes=0;

	int rate=0;
	int channels=0;
	int left_vol_scale=100;
	int right_vol_scale=100;


  SyncState syncState;
  StreamState streamState;
  Page page;
  Packet packet;
  Info info;
  Comment comment;
  DspState dspState;
  Block block;
  volatile boolean quitNow = false;
  volatile boolean quitAll = false;
  public volatile int PlayState = 0;
  static short[] convbuffer; 
  static int convsize; 
  
  static {
	  convsize = BUFSIZE;
	  convbuffer = new short[convsize];
	  wmSize     = 6612;
	  wmBuffer   = new short[wmSize];
	  wmByteBuffer = new byte[wmSize*2];
	  
  }
  
  public MPEStreamPlayer(){
	  init();
  }

  public void init(){
	  System.out.println("MPE Stream Player v4.0");
	  System.out.println("Developed by Example Software Corp");
	  System.out.println("United States Patent Number 7466823");
	  setupConnectionAdapter();
	  start();
  }

    /**
     * The adapter class name comes from the environment property connection.adapter.class and
     * needs a public no-argument constructor; any load failure becomes an APIRuntimeException.
     */
    private void setupConnectionAdapter(){
        String adapterClassName = (String) Environment.getInstance().get(Environment.CONNECTION_ADAPTER_CLASS);
        if(adapterClassName == null) {
            throw new APIRuntimeException("Property required: connection.adapter.class");
        }
        try {
            Class adapterClass = Class.forName(adapterClassName);
            connectionAdapter = (ConnectionAdapter) adapterClass.newInstance();
        } catch (InstantiationException e) {
            throw new APIRuntimeException(e.toString());
        } catch (IllegalAccessException e) {
            throw new APIRuntimeException(e.toString());
        } catch (ClassNotFoundException e) {
            throw new APIRuntimeException(e.toString());
        }
    }

  public void start(){
	  play_sound();
  }

  void init_vorbis(){
    syncState=new SyncState();
    streamState=new StreamState();
    page=new Page();
    packet=new Packet();

    info=new Info();
    comment=new Comment();
    dspState=new DspState();
    block=new Block(dspState);

    buffer=null;
    bytes=0;
    // OGG stuff :-)
    syncState.init();
  }

  public void run(){
    Thread me=Thread.currentThread();

	// Worker loop: idles in 100 ms steps until Play sets streamURL, plays that stream, then clears
	// streamURL and inputStream, which is what StopAudio and Play wait for.
	while (!this.quitAll)
	{
		try {
			if (streamURL != null && streamURL.length() > 0) {
				connectionAdapter.connect(streamURL, false);
				connectionAdapter.setRequestProperty("User-agent", "RenriRixStream/3.5.194 ");
				inputStream=connectionAdapter.getInputStream();

			    mpeStream=new MPEStream(inputStream);
				waterMark = new MPEWaterMark(1.0, 0.95, 0.95);

			    m_startSec = mpeStream.startSec;
				m_lengthSec = mpeStream.lengthSec;

				totalSamplesPlayed = 0;
				wmPtr = 0;

			    if (inputStream != null)
			      play_stream(me);

			    // play_stream's early returns leave the stream open
			    if (inputStream != null)
			      inputStream.close();
			    inputStream = null;
				m_lengthSec = 0;
				m_startSec = 0;
				totalSamplesPlayed = 0;
				streamName = "";
				streamURL = null;
			} else {
				Thread.currentThread().sleep(100);
			}
		}catch(Exception e){
				// A stream that can't be opened clears streamURL and inputStream, which releases
				// StopAudio, and PlayState, which releases Play.
				inputStream=null;
				streamURL = null;
				PlayState = 0;
	    		e.printStackTrace();
			}
		}
    player = null;
  }

  private void play_stream(Thread me){
    boolean chained=false;

    init_vorbis();

    PlayState = 2;
	quitNow = false;
    streams:
    while(!quitNow){
      int eos=0;

      // submit a 4k block to libvorbis' Ogg layer
      int index=syncState.buffer(BUFSIZE);
      buffer=syncState.data;
      try{
        bytes=mpeStream.readMPE(buffer, index, BUFSIZE);
    	}catch(Exception e){
    			return;
    	}
      syncState.wrote(bytes);

      // Get the first page.
      if(chained){             // we're in a chained stream situation
    	chained=false;
      }else{                 // we're expecting more header packets.
        // Only when the first read fails to yield a page: a short read (under BUFSIZE) is treated
        // as end of input and leaves the loop quietly, a full read as a non-Ogg stream.
        if(syncState.pageout(page)!=1){
          if(bytes<BUFSIZE)break;
          System.err.println("Invalid MPEX stream player bitstream.");
          return;
        }
      }

      // Get the serial number and set up the rest of decode.
      // serialno first; use it to set up a logical stream
      streamState.init(page.serialno());
      streamState.reset();

      info.init();
      comment.init();

      // extract the initial header from the first page and verify that the
      // Ogg bitstream is in fact Vorbis data

      // I handle the initial header first instead of just having the code
      // read all three Vorbis headers at once because reading the initial
      // header is an easy way to identify a Vorbis bitstream and it's
      // useful to see that functionality seperated out.

      if(streamState.pagein(page)<0){
    // error; stream version mismatch perhaps
        System.err.println("Error reading MPEX bitstream page.");
        return;
      }

      if(streamState.packetout(packet)!=1){
        // no page? must not be vorbis
        System.err.println("Error reading header.");
        break;
      }

      if(info.synthesis_headerin(comment, packet)<0){
    // error case; not a vorbis header
        System.err.println("This MPEX bitstream does not contain audio.");
        return;
      }

      // At this point, we're sure we're Vorbis.  We've set up the logical
      // (Ogg) bitstream decoder.  Get the comment and codebook headers and
      // set up the Vorbis decoder

      // The next two packets in order are the comment and codebook headers.
      // They're likely large and may span multiple pages.  Thus we reead
      // and submit data until we get our two pacakets, watching that no
      // pages are missing.  If a page is missing, error out; losing a
      // header page is the only place where missing data is fatal.

      int i=0;
      // The next two header packets may span several pages, so pages are pulled until exactly two
      // packets have been handed to synthesis_headerin; a -1 from packetout aborts since header
      // data cannot be lost.
      while(i<2){
        while(i<2){

          int result=syncState.pageout(page);
          if(result==0)break; // Need more data
          // Don't complain about missing or corrupt data yet.  We'll
          // catch it at the packet output phase

          if(result==1){
            streamState.pagein(page); // we can ignore any errors here
                        // as they'll also become apparent
                        // at packetout
            while(i<2){
              result=streamState.packetout(packet);
              if(result==0)break;
              if(result==-1){
                         // Uh oh; data at some point was corrupted or missing!
                         // We can't tolerate that in a header.  Die.
                System.err.println("Invalid header.");
                break streams;
              }
              info.synthesis_headerin(comment, packet);
              i++;
            }
          }
        }
                // no harm in not checking before adding more
        index=syncState.buffer(BUFSIZE);
        buffer=syncState.data;
        try{
          bytes=mpeStream.readMPE(buffer, index, BUFSIZE);
        }
        catch(Exception e){
          return;
        }
        // Running out of input (0, or -1 at the end) before both headers arrive ends playback.
        if(bytes<=0 && i<2){
          System.err.println("EOF");
          return;
        }
        syncState.wrote(bytes);
      }

      // Walk the user comments up to the first empty one
      for(i=0;i<comment.user_comments.length;i++){
        if(comment.user_comments[i]==null){
           break;
        }
      }

      if(info.channels<1 || info.channels>BUFSIZE || info.rate<1){
        System.err.println("This MPEX bitstream does not contain audio.");
        return;
      }

      // Set only after channels is checked to be 1..BUFSIZE, which keeps the division non-zero and
      // convsize at least 1.
      convsize=BUFSIZE/info.channels;

      // OK, got and parsed all three headers. Initialize the Vorbis
      //  packet->PCM decoder.
      dspState.synthesis_init(info);
      block.init(dspState);

      // base track
      double[][][] _pcm=new double[1][][];
      float[][][] _pcmf=new float[1][][];
      int[] _index=new int[info.channels];

      String vendor = System.getProperty("java.vendor");
      System.out.println("Vendor: " + vendor);
      if (vendor != null && vendor.startsWith("Apple")) {
      }

      System.out.println("PlayRate: " + info.rate);

      while(!quitNow && eos==0){
        while(!quitNow && eos==0){

        	PlayState = 2;
        	// stop_sound and stop clear player, so this check ends decoding on the thread that was
        	// started before the change.
        	if(player != me){
				try{
				    this.inputStream.close();
				}catch(Exception e){}
				return;
			}

        	// by now the; data has either been supplied in entirety, or
        	// is empty.
        	// Either no buffered pages to pull and we need more data, or
        	// an error, and 0, and we can't handle this case.
        	// 1 means we have a new header page, and -1 means that
        	// the page was corrupted.  We never consider or anticipate
        	// losing the header pages (our header parsing sees it
        	// all) so the only case of -1 is mid stream bitstream
        	// corruption.  In that case, skip the page and carry on.
          int result=syncState.pageout(page);
          if(result==0)break; // need more data
          if(result==-1){ // missing or corrupt data at this page position
          }else{
            streamState.pagein(page); // can safely ignore errors at
                        // this point

            // a zero granule position marks the start of the next chained stream
            if(page.granulepos()==0)
            {
            	chained=true;
                eos=1;
                break;
            }
            while(!quitNow){
              result=streamState.packetout(packet);
              if(result==0)break; // need more data
              if(result==-1){ // missing or corrupt data; stop reading packets from this page
                break;
              }else{
                // we have a packet.  Decode it
                int _samples;
                if(block.synthesis(packet)==0){ // test for success!
                  dspState.synthesis_blockin(block);
                }

                // Use our internal conv buffer
                //
                // **pcm is a multichannel float vector.  In stereo, for
                // example, pcm[0] is left, and pcm[1] is right.  samples is
                // the size of each channel.  Convert the float values
                // (-1.<=range<=1.) to whatever PCM format and write it out

                while((_samples=dspState.synthesis_pcmout(_pcmf,_index))>0){
                  double[][] pcm=_pcm[0];
                  float[][] pcmf=_pcmf[0];
                  // convsize is BUFSIZE/channels, so bout*channels never exceeds convbuffer's
                  // BUFSIZE length; any samples beyond bout stay in the decoder and come back on
                  // the next synthesis_pcmout pass because only bout is reported read.
                  int bout=(_samples<convsize?_samples:convsize);

                  // convert floats to 16 bit signed ints (host order) and
                  // interleave
                  for(i=0;i<info.channels;i++){
                    int ptr=i;
                    int mono=_index[i];
                    for(int j=0;j<bout;j++){
                      // Volume is applied here per sample, so SetVol and Mute affect audio decoded
                      // after the change, not audio already buffered downstream.
                      int val=(int)(pcmf[i][mono+j]*32767.*m_VolSet);
                      // might as well guard against clipping
                	  if(val>32767){
                        val=32767;
                      }
                      if(val<-32768){
                        val=-32768;
                      }
                      // Interleaves channels: sample j of channel i lands at i + j*channels.
                      convbuffer[ptr]=(short)val;
                      ptr+=info.channels;
                    }
                  }

                  // convbuffer and the watermark buffers are static, so every player instance in
                  // the process shares them.
                  writeWM(sound, convbuffer, info.channels*bout);
                  dspState.synthesis_read(bout); // tell libvorbis how
                                    // many samples we
                                    // actually consumed
                }
              }
            }
            if(page.eos()!=0)eos=1;
          }
        }
        if(eos==0){
          index=syncState.buffer(BUFSIZE);
          buffer=syncState.data;
          try{
            bytes=mpeStream.readMPE(buffer, index, BUFSIZE);
          }catch(Exception e){
            break;
          }
          // readMPE returning -1 ends the stream; 0 sets eos so the loops finish after the data
          // already buffered is decoded.
          if(bytes==-1)break;
          syncState.wrote(bytes);
          if(bytes==0)eos=1;
        }
      }

		// When not stopped, the tail is let play out: about 3 seconds of sleeps, then a drain,
		// then one more second.
		if (!this.quitNow) {
			if (sound != null)
				sound.start();
		   try {
		    	System.out.println("wait 3 seconds ");
		      	for(int ii=0; ii<100; ii++){
		      		Thread.currentThread().sleep(30);
		      	}
		    	System.out.println("draining ");
		        if (sound != null)
		          sound.drain();
		        System.out.println("and then wait 1 second");
		        Thread.currentThread().sleep(1000);
		    }catch(Exception e){
		        e.printStackTrace();
		    }
		}


      //Now we need to clear these out, since we're reloading
      if (sound != null)
        sound.stop();
      sound=null;

      // clean up this logical bitstream; before exit we see if
      // we're followed by another
      streamState.clear();

      // ogg_page and ogg_packet structs always point to storage in
      // libvorbis.  They're never freed or manipulated directly

      block.clear();
      dspState.clear();
      // info must be cleared after block and dspState, which were set up from it.
      info.clear(); // must be called last
    }

    // OK, clean up the framer
    syncState.clear();

    try{
      if(this.inputStream!=null)
        this.inputStream.close();
    }
    catch(Exception e){
        e.printStackTrace();
    }

    PlayState = 0;
    this.inputStream=null;
    System.err.println("Done.");
  }

  /**
   * Accumulates interleaved PCM into the shared watermark buffer and emits it only in whole blocks
   * of wmSize (6612) samples; a partial block stays in wmBuffer across calls until later data
   * fills it. Returns the number of full blocks written, so a call adding 4000 samples to an empty
   * buffer returns 0.
   */
  private int writeWM(JSound sound, short[] buf, int size) {
	  int jsWriteNum = 0;
	  int srcPtr=0;
	  while(size > 0) {
		  int delta = size;
		  // Split the input so a block is never overfilled: with wmPtr 6000 and size 1000, only
		  // 612 samples go now and the other 388 start the next block.
		  if(wmPtr+size > wmSize) {
			  delta = wmSize-wmPtr;
		  }
		  System.arraycopy(buf, srcPtr, wmBuffer, wmPtr, delta);
		  srcPtr+=delta;
		  size-=delta;
		  wmPtr+=delta;
		  if(wmPtr == wmSize) {
			  // Each full block is marked with the next bit of the stream's wmbit table, so blocks
			  // must be marked in playback order for the bits to line up.
			  waterMark.MarkAudio3(wmBuffer, wmSize, mpeStream.wmbit[mpeStream.wmbitidx], 1.0);
			  // Wraps the bit index after 600 blocks, so wmbit is read as a 600-entry cycle.
			  mpeStream.wmbitidx = (mpeStream.wmbitidx+1) % MPEStream.WMBITS;

			  for(int i=0;i<wmSize;i++){
				  int val = wmBuffer[i];
				  if(val<0){
					  val=val|0x8000;
				  }
				  // Writes each sample as two bytes, low byte first, so the byte buffer holds
				  // little-endian 16-bit PCM of length wmSize*2.
				  wmByteBuffer[i*2]=(byte)(val);
				  wmByteBuffer[i*2+1]=(byte)(val>>8);
			  }
			  try {
				CircularByteBuffer.getInstance().getOutputStream().write(wmByteBuffer, 0, wmSize*2);
			  } catch (IOException e) {
				  e.printStackTrace();
				  PMPELogger.getInstance().info(TAG, "buffer error: " + e.toString());
			  }

			  // Counts only samples that reached the output buffer; samples still pending in
			  // wmBuffer are not included.
			  totalSamplesPlayed += wmSize;
			  jsWriteNum++;
			  // Resetting here is what lets the outer loop keep filling from the start of the next
			  // block.
			  wmPtr = 0;
		  }
	  }
	  return jsWriteNum;
  }

  public void stop(){
	player=null;
	quitAll = true;
  }

  public void play_sound(){
    if(player==null){
      player=new Thread(this);
      player.start();
    }
  }

  public void stop_sound(){
    if(player!=null){
      player=null;
    }
  }

  public synchronized String GetName()
  {
    return streamName;
  }

  /**
   * Blocks until the worker has cleared both inputStream and streamURL; it holds this object's
   * lock while sleeping, so other synchronized calls wait too.
   */
  public synchronized void StopAudio()
  {
    quitNow = true;
    while(this.inputStream != null || this.streamURL != null){
      try {
        Thread.currentThread().sleep(50);
      }
      catch(Exception e){
         e.printStackTrace();
      }
    }
  }

  public synchronized void Stop()
  {
    this.StopAudio();
    streamURL_Seek = null;
    PlayState = 0;
  }

  public synchronized void Play(String url)
  {
    this.StopAudio();
    // Rewrites "preview.oggx" to "preview_seek.oggx" so seek requests work; 12 is the length of
    // "preview.oggx". A match at index 0 is ignored.
    int preview_pos = url.indexOf("preview.oggx");
    if (preview_pos > 0) {
      String start = url.substring(0, preview_pos);
        String end = url.substring(preview_pos + 12);
        url = start.concat("preview_seek.oggx").concat(end);
    }
    if (url != null && url.length() > 0) {
      this.PlayState = 1;
      this.streamURL = url;
      // Only URLs without a start_ parameter are kept as the seek base, so seeking always appends
      // start_sec to the unseeked URL.
      if(url.indexOf("&start_") <= 0)
        this.streamURL_Seek = url;
        // Waits until the worker moves PlayState off 1, which play_stream does by setting it to 2
        // once decoding starts.
        while(this.PlayState == 1) {
          try {
            Thread.currentThread().sleep(50);
          }
          catch(Exception e){
            e.printStackTrace();
          }
        }
        System.out.println( "PlayState: " + PlayState);
      }
  }

  public synchronized void Pause()
  {
    // StopAudio clears streamName, streamURL_Seek state on the worker side, so these are saved
    // first and restored afterwards to allow resuming by seek.
    String tmp_url = this.streamURL_Seek;
    String tmp_name = this.streamName;
    int tmp_lengthSec = this.m_lengthSec;
    this.StopAudio();
    if (tmp_url != null && tmp_url.length() > 0) {
      this.PlayState = 1;
      this.streamName = tmp_name;
      this.streamURL_Seek = tmp_url;
      this.m_lengthSec = tmp_lengthSec;
      System.out.println( "PlayState: " + PlayState);
    }
  }

  public synchronized void SetVol(int vol)
  {
    this.m_Vol = ((double)vol/100.);
    if (this.m_Mute == 0)
      this.m_VolSet = this.m_Vol;
  }

  public synchronized void Mute(int mute)
  {
    if (mute == 0)
      this.m_VolSet = this.m_Vol;
    else
      this.m_VolSet = 0.0;
    this.m_Mute = mute;

    if (this.sound != null)
      this.sound.setMute(mute == 1);
  }

  public synchronized void SeekSec(int sec)
  {
    try {
      String tmp = new Integer(sec).toString();
      System.out.println( this.streamURL_Seek + "&start_sec=" + tmp);
      this.Play(this.streamURL_Seek + "&start_sec=" + tmp);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public synchronized int GetLengthSec()
  {
    int length = 0;
    if (this.mpeStream != null) {
      length = this.m_lengthSec;
    }
    return length;
  }

  public synchronized int GetCurrentSec()
  {
    int sec = 0;
    if (this.mpeStream != null && sound != null) {
      // getprogress is divided by 1,000,000, so it is read as microseconds; the result is capped
      // at the track length.
      sec = m_startSec + (int)(sound.getprogress()/1000000L);

      if (sec > this.m_lengthSec)
        sec = this.m_lengthSec;
    }
    return sec;
  }

  public synchronized int GetTrackNum()
  {
    int num = 0;
    if (this.mpeStream != null) {
      num = this.mpeStream.trackNum;
    }
    return num;
  }

  public synchronized int GetTrackTotal()
  {
    int num = 0;
    if (this.mpeStream != null) {
      num = this.mpeStream.trackTot;
    }
    return num;
  }

  public synchronized void SeekPercentage(int percentage)
  {
    if (this.m_lengthSec != 0) {
      // Integer arithmetic: a 245 s track at 50% seeks to 122 s. At 100% or above no seek is made.
      String tmp = new Integer(this.m_lengthSec * percentage / 100).toString();
      if (percentage < 100) {
        this.Play(this.streamURL_Seek + "&start_sec=" + tmp);
      }
    }

  }

  public synchronized void SetName(String name)
  {
    this.streamName = name;
  }
  public static void main(String[] args) {
    MPEStreamPlayer p = new MPEStreamPlayer();
	String s = "https://media.example//preview/preview.oggx?d=PLACEHOLDER_TOKEN&dd=PLACEHOLDER_TOKEN&is_asset=1&name=Sample%20Track&artist=Sample+Artist";
	p.Play(s);
	System.out.println("Hello world");
  }
}
