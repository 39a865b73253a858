/*
 * Describes an audio file's format, codec family and whether it carries only audio, and derives
 * that description from a file. analyse tries Java Sound first, then parses the console output of
 * an mplayer run with null video and audio outputs, then reads MP3 headers for .mp3 names, and
 * returns the first non-null result. The mplayer parser walks the output line by line, collects
 * sample rate, channels, codec and sizes into locals, and builds the format only at the end, once
 * a frame size is known. The static helpers guess from a file name or MIME type whether something
 * is media.
 */
package com.fenvaza.media.util;

import com.fenvaza.media.SerializableAudioFormat;
import com.fenvaza.util.ExternalCmd;
import com.fenvaza.util.ObjectHolder;
import com.fenvaza.util.os.CommandRunnerUtil;

import de.vdheide.mp3.MP3Properties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.StringTokenizer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.log4j.Logger;

/**
 * Holds an audio information. 
 */
public class AudioInfo implements Serializable
{
    private static final long serialVersionUID = 4399759852345930977L;

    private static final Logger logger = Logger.getLogger(AudioInfo.class);

    /**
     * Coarse codec family: PCM for signed PCM from Java Sound or mplayer's pcm codec, MP3 and MP4
     * from codec detection, RAW only for the .ulaw fallback, and Other otherwise.
     */
    public static enum AudioType
    {
        PCM,
        MP3,
        MP4,
        RAW,
        Other;

    }

    /**
     * Null until an analyser sets it; getChannel and getSampleRate then return -1.
     */
    private SerializableAudioFormat audioFormat;
    private AudioType audioType = AudioType.Other;
    /**
     * True when Java Sound or the MP3 reader produced the info, or when mplayer reported an
     * audio-only file or no video.
     */
    private boolean audioOnly;

    /**
     * Copies the content of this object to a new one.
     * 
     * @return the copied AudioInfo object.
     */
    public AudioInfo copy()
    {
        return new AudioInfo(this);
    }

    /**
     * Constructs an audio info object.
     */
    private AudioInfo()
    {
    }

    /**
     * Copies the content of one AudioInfo object to another. Only shallow
     * members are copied. 
     * 
     * @param copyFrom The object from which to copy.
     */
    public AudioInfo(AudioInfo copyFrom)
    {
        this.audioOnly = copyFrom.audioOnly;
        this.audioType = copyFrom.audioType;
        this.audioFormat = copyFrom.audioFormat;
    }

    /**
     * @param f The audio file to analyse.
     * @return the audio info of a file, or <code>null</code> if audio info could not be
     * determined.
     * @throws RuntimeException when mplayer is used and it fails.
     */
    public static AudioInfo analyse(File f) throws Exception
    {
        // Java Sound runs in-process and returns null on files it cannot read, so mplayer is only
        // started when that fails.
        AudioInfo ai = null;
        ai = analyseByJava(f);
        if (ai != null)
            return ai;

        // A non-zero mplayer exit throws a RuntimeException out of analyse, so the MP3 reader
        // below is not reached in that case; a parse failure returns null instead and falls
        // through.
        ai = analyseByMplayer(f);
        if (ai != null)
            return ai;

        // Only files whose name ends in .mp3, in any case, can get a result here.
        ai = analyseByMP3Properties(f);
        if (ai != null)
            return ai;

        return null;
    }

    private static AudioInfo analyseByJava(File f) throws Exception
    {
        try
        {
            // Throws for files no installed Java Sound reader understands; the catch turns that,
            // and any other failure, into null so analyse moves on.
            AudioInputStream ais = AudioSystem.getAudioInputStream(f);
            try
            {
                AudioInfo ai = new AudioInfo();
                ai.audioFormat = new SerializableAudioFormat(ais.getFormat());

                // Only signed PCM is classed as PCM; other encodings, such as unsigned PCM or
                // u-law, keep type Other but still have their format recorded.
                if (AudioFormat.Encoding.PCM_SIGNED.equals(ais.getFormat().getEncoding()))
                    ai.audioType = AudioType.PCM;
                // Java Sound streams carry no video, so the result is marked audio-only.
                ai.setAudioOnly(true);

                return ai;
            }
            finally
            {
                // Runs even after the return above, so the stream is closed before the result
                // reaches the caller.
                ais.close();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static AudioInfo analyseByMP3Properties(File f) throws Exception
    {
        try
        {
            // The name is lowercased first, so 'Song.MP3' qualifies; other names return null
            // without opening the file.
            if (!f.getName().toLowerCase().endsWith(".mp3"))
                return null;
            
            MP3Properties mp3 = new MP3Properties(f);
            AudioInfo ai = new AudioInfo();
            ai.audioOnly = true;
            ai.audioType = AudioType.MP3;
            
            // The sample rate comes from the MP3 header, and channels are 1 when getMode() returns
            // 3, else 2. Sample size is NOT_SPECIFIED, and the frame size, frame rate and
            // big-endian flag are fixed values not read from the file.
            ai.audioFormat = new SerializableAudioFormat("MP3", mp3.getSamplerate(), AudioSystem.NOT_SPECIFIED, (mp3.getMode() == 3 ? 1 : 2), 16000, 10.0F, true);

            return ai;
        }
        catch (Exception ex)
        {
            // The failure is logged and null returned, so analyse ends with null.
            logger.warn("Failed to determine mp3 info using mp3 lib. File=" + f.getAbsolutePath(), ex);
            return null;
        }
    }

    private static AudioInfo analyseByMplayer(File f) throws Exception
    {
        // -endpos 0 makes mplayer stop at once, and the null video and audio outputs mean nothing
        // is played; only the stream details it prints are used.
        ExternalCmd cmd = new ExternalCmd("mplayer",  "-endpos", 0, "-vo", "null", "-ao", "null", f.getAbsolutePath());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        // The timeout is 1,200,000 ms, which is 20 minutes. A non-zero exit status throws rather
        // than returning null.
        if (CommandRunnerUtil.executeCmd(cmd, baos, 1200000L, null) != 0)
        {
            throw new RuntimeException("Failed to determine audio info using mplayer.");
        }
        
        // Decoded with the platform default charset; the parser only matches ASCII prefixes.
        String mplayerOut = new String(baos.toByteArray());
        
        return analyseByMplayer(mplayerOut, f.getAbsolutePath());
    }

    private static AudioInfo analyseByMplayer(String mplayerOut, String filePath) throws Exception
    {
        try
        {
            LineNumberReader lnr = new LineNumberReader(new StringReader(mplayerOut));
            String line;
            
            // The result starts as not audio-only with type Other until lines in the output show
            // otherwise.
            AudioInfo ai = new AudioInfo();
            ai.audioOnly = false;
            ai.audioType = AudioType.Other;

            
            // Boxed so that any value never found stays null; the checks after the loop rely on
            // that.
            Long sampleRate = null;
            String encoding = "UNKNOWN";
            Integer sampleSizeInBits = null;
            Integer channels = null;
            Integer frameSize = null;
            Float frameRate = null;
            Boolean bigEndian = null;
            Boolean signed = null;

            while ((line = lnr.readLine()) != null)
            {
                // Either line sets audio-only, and nothing resets it, so the flag holds once seen.
                if ("Audio only file format detected.".equals(line) ||
                        "Video: no video".equals(line))
                {
                    ai.audioOnly = true;
                }

                // Example 1:
                // AUDIO: 8000 Hz, 1 ch, s16le, 128.0 kbit/12.50% (ratio: 
                // 16000->128000)
                // Selected audio codec: [pcm] afm: pcm (Raw PCM)
                //
                // Example 2:
                // AUDIO: 8000 Hz, 1 ch, float (4 bytes), 256.0 kbit/25.00% 
                // (ratio: 32000->128000)
                // Selected audio codec: [pcm] afm: pcm (Uncompressed 
                // floating point waveform)
                //
                // Example 3:
                // AUDIO: 44100 Hz, 2 ch, s16le, 1411.2 kbit/100.00% (ratio: 
                // 176400->176400)
                // Selected audio codec: [pcm] afm: pcm (Raw PCM)
                //
                if (line.startsWith("AUDIO: "))
                {
                    // These delimiters split Example 1 into AUDIO, 8000, Hz, 1, ch, s16le, 128.0,
                    // kbit/12.50%, ratio, 16000, 128000; '.', '/' and '%' are not delimiters, so
                    // the bitrate pieces stay whole tokens.
                    StringTokenizer st = new StringTokenizer(line, ": ,->()");
                    // Lines with four or fewer tokens are skipped and leave the fields null. A
                    // line with more tokens but not the expected layout throws in nextToken or a
                    // parse call, and the outer catch turns that into a logged null.
                    if (st.countTokens() > 4)
                    {
                        st.nextToken(); // AUDIO
                        sampleRate = Long.parseLong(st.nextToken());

                        st.nextToken(); // Hz
                        channels = Integer.parseInt(st.nextToken()); // Channels

                        st.nextToken(); // ch
                        String codecToken = st.nextToken();
                        // In 'float (4 bytes)' the parentheses are delimiters, so '4' and 'bytes'
                        // are extra tokens that must be consumed before the bitrate tokens line
                        // up.
                        if (codecToken.startsWith("float"))
                        {
                            signed = true;// float has only one signedness
                            sampleSizeInBits = 16;// assume float is 16 bits
                            if (line.contains("bytes)"))
                            {
                                st.nextToken(); // 4
                                st.nextToken(); // bytes
                            }
                        }
                        else if (codecToken.startsWith("mpeg"))
                        {
                            signed = true; // mpeg is treated as signed
                            sampleSizeInBits = 16; // assume mpeg is 16 bits
                        }
                        else
                        {
                            // Integer codec names give a sign letter, then the bit count: s16le is
                            // signed and substring(1,3) gives '16'; u8 is unsigned and
                            // substring(1,2) gives '8'.
                            signed = codecToken.startsWith("s");
                            sampleSizeInBits = Integer.parseInt(codecToken.substring(1, Math.min(3, codecToken.length())));
                            // s16le -> 16
                        }
                        // Only names ending in 'le' count as little-endian; s16le gives false,
                        // while float and mpeg2 give true.
                        bigEndian = !codecToken.endsWith("le");

                        // Skip the kbit and ratio
                        st.nextToken(); // 128.0
                        st.nextToken(); // kbit/12.50%
                        st.nextToken(); // ratio
                        st.nextToken(); // 16000

                        // The last number of the ratio, 128000 in Example 1, is kept as the raw
                        // rate until it is divided by the frame size.
                        codecToken = st.nextToken(); // 128000

                        frameRate = Float.parseFloat(codecToken); // bit/s

                        // Frame rate is divided by the frame size later.
                    }
                }
                else if (line.startsWith("Selected audio codec: "))
                {
                    // Example 1:
                    // Selected audio codec: [pcm] afm: pcm (Raw PCM)
                    //
                    // Example 2:
                    // Selected audio codec: [pcm] afm: pcm (Uncompressed 
                    // floating point waveform)
                    //
                    // Example 3:
                    // Selected audio codec: [faad] afm: faad (FAAD AAC 
                    // (MPEG-2/MPEG-4 Audio)) ratio: 12000->512000

                    StringTokenizer st = new StringTokenizer(line, ": ,[]");
                    st.nextToken(); // Selected
                    st.nextToken(); // audio
                    st.nextToken(); // codec

                    // With ': ,[]' as delimiters, '[pcm]' yields the bare token pcm after
                    // Selected, audio and codec.
                    String audioTypeStr = st.nextToken(); // pcm
                    // The mp3 and mpg123 codecs map to MP3 and set the encoding name used when the
                    // format is built.
                    if ("mp3".equalsIgnoreCase(audioTypeStr) || "mpg123".equalsIgnoreCase(audioTypeStr))
                    {
                        ai.audioType = AudioType.MP3;
                        encoding = "MP3";
                    }
                    else if ("pcm".equalsIgnoreCase(audioTypeStr))
                    {
                        ai.audioType = AudioType.PCM;

                        // signed must already have been set by an earlier AUDIO line.
                        if (signed)
                            encoding = AudioFormat.Encoding.PCM_SIGNED.toString();
                        else
                            encoding = AudioFormat.Encoding.PCM_UNSIGNED.toString();
                    }
                    else if ("Selected audio codec: [faad] afm: faad (FAAD AAC (MPEG-2/MPEG-4 Audio))".equalsIgnoreCase(line.trim()) || line.contains("(MPEG-2/MPEG-4 Audio)"))
                    {
                        ai.audioType = AudioType.MP4;
                    }
                }
                else if (line.startsWith("AO: [null]"))
                {
                    // Example: AO: [null] 8000Hz 1ch s16le (2 bytes per 
                    // sample)
                    String[] fields = line.split(" |\\(");
                    // Splitting on spaces and '(' turns the example into AO:, [null], 8000Hz, 1ch,
                    // s16le, an empty field from ' (', 2, bytes, and so on. fields[6] is therefore
                    // bytes per sample and fields[3] the channel count, giving 2 * 1 = 2.
                    frameSize = Integer.parseInt(fields[6]) * Integer.parseInt(fields[3].replace("ch", ""));
                }
            }

            // Fallback for .ulaw files whose sample rate mplayer did not give. The suffix test is
            // case-sensitive, and it replaces every field with fixed values: 8000 Hz, 1 channel,
            // 8-bit u-law, frame size 2, frame rate 16000, big-endian.
            if ((sampleRate == null || sampleRate <= 0) && filePath != null && filePath.endsWith(".ulaw"))
            {
                ai.audioType = AudioType.RAW;
                sampleRate = 8000L;
                channels = 1;
                frameSize = 2;
                frameRate = 16000F;

                encoding = AudioFormat.Encoding.ULAW.toString();
                sampleSizeInBits = 8;
                bigEndian = true;
            }

            // The format is built only once a frame size is known, from an AO line or the .ulaw
            // fallback; otherwise audioFormat stays null and the getters return -1.
            if (frameSize != null)
            {
                try
                {
                    // Example 1 with the AO example gives 128000 / 2 = 64000. Any exception here,
                    // such as one from a field left null, leaves audioFormat null, and the checks
                    // below still run.
                    frameRate = frameRate / frameSize;
                    ai.audioFormat = new SerializableAudioFormat(encoding, sampleRate, sampleSizeInBits,
                            channels, frameSize, frameRate, bigEndian);
                }
                catch (Exception e)
                {}
            }

            
            // These checks throw into the catch below, so an invalid result is logged and null is
            // returned instead of the exception propagating.
            if (sampleRate == null || sampleRate <= 0)
            {
                throw new RuntimeException("Failed to determine the audio info from the supplied file " + 
                        filePath + ". Sample rate was negative. It's " + sampleRate + 
                        ", mplayerOut=" + mplayerOut);
            }

            // Only channel counts from 1 to 5 pass; a null count also fails here.
            if (channels == null || channels > 5)
            {
                throw new RuntimeException(
                        "Failed to determine the audio info from the supplied file " + filePath
                                + ". Too many channels? There are " + channels
                                + " channels. It seems mplayer failed to determine the audio info." + 
                                ", mplayerOut=" + mplayerOut);
            }
            
            if (channels <= 0)
            {
                throw new RuntimeException(
                        "Failed to determine the audio info from the supplied file " + filePath
                                + ". Negetive channels? There are " + channels
                                + " channels. It seems mplayer failed to determine the audio info." + 
                                ", mplayerOut=" + mplayerOut);
            }
            

            return ai;
        }
        catch (Exception e)
        {
            logger.warn("Failed to parse mplayer output: |" + mplayerOut + "|", e);
        }

        // Every parse or validation failure ends here with null, which lets analyse try the MP3
        // reader.
        return null;
    }

    /**
     * Gets the nearest well known sampling rate.
     * 
     * @return either 8000 or 16000.
     */
    public long getClosestSamplingRate()
    {
        // Rates of 16000 or more, such as 44100, map to 16000; lower rates such as 11025, and -1
        // when no format is known, map to 8000.
        if (this.getSampleRate() >= 16000) return 16000;
        
        return 8000;
    }

    /**
     * Gets the number of channels.
     * @return the number of channels.
     */
    public int getChannel()
    {
        // -1 signals that no format has been determined.
        if (audioFormat == null)
        {
            return -1;
        }

        return audioFormat.getChannels();
    }

    /**
     * Gets the sample rate.
     * @return the sample rate.
     */
    public long getSampleRate()
    {
        if (audioFormat == null)
        {
            return -1;
        }

        // The float rate is truncated, so 22050.0 becomes 22050.
        return (long)audioFormat.getSampleRate();
    }
    
    /**
     * Gets the type of audio.
     * @return the type of audio.
     */
    public AudioType getAudioType()
    {
        return audioType;
    }

    public void setAudioType(AudioType audioType)
    {
        this.audioType = audioType;
    }

    /**
     * Determines if the audio is only audio (no video or everything else).
     * @return true if only audio and nothing else.
     */
    public boolean isAudioOnly()
    {
        return audioOnly;
    }

    public void setAudioOnly(boolean audioOnly)
    {
        this.audioOnly = audioOnly;
    }
    
    public SerializableAudioFormat getAudioFormat()
    {
        return audioFormat;
    }
    
    /**
     * Checks if the format is not recommended.
     * @param losyCodec An object holder where the detected lossy codec will be set.
     * @return the name of the lossy codec, or null if the format is not a lossy one.
     */
    public String checkNonRecommendedAudio(ObjectHolder<String> losyCodec)
    {
        // Only MP3 and MP4 count as lossy; for PCM, RAW and Other the holder is left unchanged and
        // null is returned.
        switch (this.audioType)
        {
            case MP4:
            case MP3:
                // The holder is optional; the name is returned either way.
                if (losyCodec != null)
                    losyCodec.value = this.audioType.toString();
                return this.audioType.toString();
        }

        return null;
    }
    
    public static boolean isLikelyMedia(String filename)
    {
        if (filename != null)
        {
            // Lowercased first so the regex matches suffixes in any case, such as 'Call.WAV'. The
            // extension must come last, and .mp4 is not in this list, so it gives false.
            filename = filename.toLowerCase();
            if (filename.matches(
                ".*\\.(wav|mp3|flac|wma|ra|rm|ram|ogg|3ga|aac|avi|ac3|aiff|cdda|aif|g711|g726|g723|gsm|omg|ulaw)$"))
            {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isLikelyMediaType(String contentType)
    {
        if (contentType != null)
        {
            // Any audio/ or video/ type matches in any case, such as 'Audio/MPEG'; null and other
            // types give false.
            String mimeType = contentType.toLowerCase();
            if (mimeType.startsWith("audio/") || mimeType.startsWith("video/"))
            {
                return true;
            }
        }
        return false;
    }

    
    @Override
    public String toString()
    {
        // The concatenation yields the text 'null' when no format is set.
        return audioFormat + "";
    }
    
    /**
     * Parses a captured mplayer log as a check, then analyses each path given on the command line
     * and prints its format.
     */
    public static void main(String[] args) throws Exception
    {
        String o = "MPlayer SVN-r37391-4.8.3 (C) 2000-2015 MPlayer Team\n" + 
                "do_connect: could not connect to socket\n" + 
                "connect: No such file or directory\n" + 
                "Failed to open LIRC support. You will not be able to use your remote control.\n" + 
                "\n" + 
                "Playing /home/mediauser/storage/sampleapp/mount_point/content/c/18546/Audio/2022/2/tfr.uid_00018546.rid_00038089589.tid_0.spkId_18546.now_1645741412239.orig.AttachedMediaData.\n" + 
                "libavformat version 56.25.101 (external)\n" + 
                "MPEG-PS file format detected.\n" + 
                "Load subtitles in /home/mediauser/storage/sampleapp/mount_point/content/c/18546/Audio/2022/2/\n" + 
                "==========================================================================\n" + 
                "Opening audio decoder: [mpg123] MPEG 1.0/2.0/2.5 layers I, II, III\n" + 
                "mpg123 failed to reopen stream: Error reading the stream. (code 18)\n" + 
                "mpg123 init error: Error reading the stream. (code 18)\n" + 
                "ADecoder init failed :(\n" + 
                "ADecoder init failed :(\n" + 
                "Opening audio decoder: [ffmpeg] FFmpeg/libavcodec audio decoders\n" + 
                "libavcodec version 56.26.100 (external)\n" + 
                "Unknown/missing audio format -> no sound\n" + 
                "ADecoder init failed :(\n" + 
                "Opening audio decoder: [ffmpeg] FFmpeg/libavcodec audio decoders\n" + 
                "Unknown/missing audio format -> no sound\n" + 
                "ADecoder init failed :(\n" + 
                "Requested audio codec family [mad] (afm=libmad) not available.\n" + 
                "Enable it at compilation.\n" + 
                "Opening audio decoder: [hwmpa] MPEG audio pass-through (fake decoder)\n" + 
                "Cannot sync MPA frame: 0\n" + 
                "ADecoder init failed :(\n" + 
                "ADecoder init failed :(\n" + 
                "Opening audio decoder: [spdif] libavformat/spdifenc audio pass-through decoder.\n" + 
                "AUDIO: 48000 Hz, 2 ch, mpeg2, 768.0 kbit/50.00% (ratio: 96000->192000)\n" + 
                "Selected audio codec: [spdifmpa] afm: spdif (libavformat/spdifenc MPEG AUDIO BC pass-through decoder)\n" + 
                "==========================================================================\n" + 
                "AO: [pulse] Init failed: Connection refused\n" + 
                "Failed to initialize audio driver 'pulse'\n" + 
                "[AO_ALSA] alsa-lib: confmisc.c:767:(parse_card) cannot find card '0'\n" + 
                "[AO_ALSA] alsa-lib: conf.c:4528:(_snd_config_evaluate) function snd_func_card_driver returned error: Permission denied\n" + 
                "[AO_ALSA] alsa-lib: confmisc.c:392:(snd_func_concat) error evaluating strings\n" + 
                "[AO_ALSA] alsa-lib: conf.c:4528:(_snd_config_evaluate) function snd_func_concat returned error: Permission denied\n" + 
                "[AO_ALSA] alsa-lib: confmisc.c:1246:(snd_func_refer) error evaluating name\n" + 
                "[AO_ALSA] alsa-lib: conf.c:4528:(_snd_config_evaluate) function snd_func_refer returned error: Permission denied\n" + 
                "[AO_ALSA] alsa-lib: conf.c:5007:(snd_config_expand) Evaluate error: Permission denied\n" + 
                "[AO_ALSA] alsa-lib: pcm.c:2501:(snd_pcm_open_noupdate) Unknown PCM default\n" + 
                "[AO_ALSA] Playback open error: Permission denied\n" + 
                "Failed to initialize audio driver 'alsa'\n" + 
                "[AO OSS] audio_setup: Can't open audio device /dev/dsp: No such file or directory\n" + 
                "[AO_ALSA] alsa-lib: confmisc.c:767:(parse_card) cannot find card '0'\n" + 
                "[AO_ALSA] alsa-lib: conf.c:4528:(_snd_config_evaluate) function snd_func_card_driver returned error: Permission denied\n" + 
                "[AO_ALSA] alsa-lib: confmisc.c:392:(snd_func_concat) error evaluating strings\n" + 
                "[AO_ALSA] alsa-lib: conf.c:4528:(_snd_config_evaluate) function snd_func_concat returned error: Permission denied\n" + 
                "[AO_ALSA] alsa-lib: confmisc.c:1246:(snd_func_refer) error evaluating name\n" + 
                "[AO_ALSA] alsa-lib: conf.c:4528:(_snd_config_evaluate) function snd_func_refer returned error: Permission denied\n" + 
                "[AO_ALSA] alsa-lib: conf.c:5007:(snd_config_expand) Evaluate error: Permission denied\n" + 
                "[AO_ALSA] alsa-lib: pcm.c:2501:(snd_pcm_open_noupdate) Unknown PCM default\n" + 
                "[AO_ALSA] Playback open error: Permission denied\n" + 
                "AO: [pulse] Init failed: Connection refused\n" + 
                "[AO SDL] Samplerate: 48000Hz Channels: Stereo Format mpeg2\n" + 
                "[AO SDL] Unsupported audio format: 0xc0.\n" + 
                "[AO_ALSA] alsa-lib: confmisc.c:767:(parse_card) cannot find card '0'\n" + 
                "[AO_ALSA] alsa-lib: conf.c:4528:(_snd_config_evaluate) function snd_func_card_driver returned error: Permission denied\n" + 
                "[AO_ALSA] alsa-lib: confmisc.c:392:(snd_func_concat) error evaluating strings\n" + 
                "[AO_ALSA] alsa-lib: conf.c:4528:(_snd_config_evaluate) function snd_func_concat returned error: Permission denied\n" + 
                "[AO_ALSA] alsa-lib: confmisc.c:1246:(snd_func_refer) error evaluating name\n" + 
                "[AO_ALSA] alsa-lib: conf.c:4528:(_snd_config_evaluate) function snd_func_refer returned error: Permission denied\n" + 
                "[AO_ALSA] alsa-lib: conf.c:5007:(snd_config_expand) Evaluate error: Permission denied\n" + 
                "[AO_ALSA] alsa-lib: pcm.c:2501:(snd_pcm_open_noupdate) Unknown PCM default\n" + 
                "[AO SDL] Unable to open audio: No available audio device\n" + 
                "DVB card number must be between 1 and 4\n" + 
                "AO: [null] 48000Hz 2ch mpeg2 (1 bytes per sample)\n" + 
                "Video: no video\n" + 
                "Starting playback...\n" + 
                "A:   0.0 (00.0) of 6.9 (06.8) ??,?%                                                                                                                                                                        \n" + 
                "\n" + 
                "\n" + 
                "Exiting... (End of file)\n" + 
                "";
        
        // The result is discarded. Tracing the sample gives 48000 Hz and 2 channels from the AUDIO
        // line, type Other since spdifmpa matches no branch, frame size 1 * 2 = 2 from the AO
        // line, and audio-only from 'Video: no video'.
        AudioInfo.analyseByMplayer(o, null);
        
        for (String path : args)
        {
            File f = new File(path);
            // analyse may throw if mplayer fails, which ends the loop just as a null result does.
            AudioInfo ai = AudioInfo.analyse(f);
            if (ai == null)
            {
                // The first file that cannot be analysed stops processing of the remaining paths.
                throw new RuntimeException("Unable to determine audio info from " + path);
            }
            System.out.println(path + ": " + ai);
        }
        
    }

}
