/*
 * Holds one time-bounded piece of a recording together with its recognized word units, and derives
 * text, timing and accuracy figures from them. A trunk belongs to a RecordingBO, which supplies
 * the absolute start time, the speaker fallback and the trunk's position; the trunk itself stores
 * only its offset and length. Edits that go through addTranscriptionUnit and apply clear the
 * cached average accuracy, so the next getAverageAccuracy call recomputes it. Force-alignment and
 * reference-text files are located from the audio file location, and getTrueAccuracy scores the
 * units' text against the reference with an external perl script.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.businessobjects.decodingresults.TranscriptionUnit;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.services.upload.UploadedTrunkFileNameUtil;
import com.fenvaza.util.CacheAware;
import com.fenvaza.util.ExternalCmd;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.os.CommandRunnerUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class TranscriptionTrunk extends AbstractTranscriptionTrunk implements Comparable<TranscriptionTrunk>,TranscriptionTrunkFace, AudioFileLocation.AudioFileLocationAndSpeaker, CacheAware{
    private static final Logger logger = Logger.getLogger(TranscriptionTrunk.class);
    private static final long serialVersionUID = 7572587663693711013L;
    private RecordingBO rbo;
    private double confidenceLevel;
    private ContactMethodBO contactMethodUsed;
    private String audioFileLocation;
    /**
     * Offset of this trunk from the recording's start time; getStartedAt adds it to the
     * recording's start.
     */
    private long relativeStartInMS;
    private long lengthInMs;
    private int numberOfSpeakers;
    /**
     * -1 marks the average as not computed; getAverageAccuracy only reuses values above zero, and
     * addTranscriptionUnit and apply reset it to -1.
     */
    private float avgAccuracy = -1;
    private String forceAlignTextFile;
    private BadRecognitionResultReason badResultReason;
    private boolean loadedWithHumanTranscription;
    private int sampleRate;
    private long savedUploadedAudioTrunkId; //save id of UploadedAudioTrunkBO if applicable
    public TranscriptionTrunk(ContactMethodBO contactMethodUsed, RecordingBO rbo){
        this.contactMethodUsed = contactMethodUsed;
        this.rbo = rbo;
    }
    
    public CacheAware cloneMe(){
        TranscriptionTrunk newT = new TranscriptionTrunk(this.contactMethodUsed, this.rbo);
        newT.copy(this);
        return newT;
    }
    
    /**
     * Same as cloneMe() except that the copy is attached to newOwner instead of this trunk's
     * recording.
     */
    public CacheAware cloneMe(RecordingBO newOwner){
        TranscriptionTrunk newT = new TranscriptionTrunk(this.contactMethodUsed, newOwner);
        newT.copy(this);
        return newT;
    }
    
    /**
     * Copies the superclass state and this class's per-trunk values; the owning recording is not
     * taken from oldT but comes from the constructor call in cloneMe.
     */
    protected void copy(TranscriptionTrunk oldT){
        super.copy(oldT);
        this.confidenceLevel = oldT.confidenceLevel;
        this.contactMethodUsed = oldT.contactMethodUsed;
        this.audioFileLocation = oldT.audioFileLocation;
        this.relativeStartInMS = oldT.relativeStartInMS;
        this.lengthInMs = oldT.lengthInMs;
        this.numberOfSpeakers = oldT.numberOfSpeakers;
        this.avgAccuracy = oldT.avgAccuracy;
        this.forceAlignTextFile = oldT.forceAlignTextFile;
        this.badResultReason = oldT.badResultReason;
    }
    
    
    public boolean isCacheable(){
    	return true;
    }
    
  
    /**
     * Prefers the content creator of the contact method; without one, falls back to the owner of
     * the subscriber's unidentified caller id, and returns null when the recording has no
     * subscriber.
     */
    public PersonBO getSpeaker(){
        if(contactMethodUsed == null){
            if(rbo.getSubscriberBO()==null){
                return null;
            }
            
            return rbo.getSubscriberBO().getUnIdentifiedCallerId().getBelongTo();
        }
        
        return (PersonBO)contactMethodUsed.getContentCreator();
    }
    
    public int getTrunkIndexInAudioStream(){
        return rbo.getTrunkIndex(this);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    
    public int compareTo(TranscriptionTrunk o) {
        // Trunks without words sort after all others; the rest order by the time of their first
        // unit, and equal times give 0.
        if(this.getNumberOfWords()==0){
            return o.getNumberOfWords()==0 ? 0 : 1;
        }
        
        if(o.getNumberOfWords()==0){
            return -1;
        }
        
        return Long.compare(this.getTranscriptionUnits().get(0).getOccurTimeInAudioFileInMS(), o.getTranscriptionUnits().get(0).getOccurTimeInAudioFileInMS());
        
    }
    
    public double getConfidenceLevel() {
        return confidenceLevel;
    }
    
    /**
     * An identical object wins at once, even if an equal unit sits earlier in the list. Failing
     * that, the first position holding an equal unit is returned, with a warning when there are
     * several, and -1 when none matches.
     */
    public int getIndex(TranscriptionUnitBase tub){
        ArrayList<Integer> potentialIndex = null;
        for(int i=0;i<this.getTranscriptionUnits().size();i++){
            if((this.getUnitAt(i)==tub)){
                return i;
            }
            
            if(this.getUnitAt(i).equals(tub)){
                if(potentialIndex==null){
                    potentialIndex = new ArrayList<Integer>();
                }
                potentialIndex.add(i);
            }
        }
        
        if(potentialIndex!=null && potentialIndex.size()>0){
            if(potentialIndex.size()>1){
                PCNGUtil.warn("hmm, found more than one potential index at " + potentialIndex);
            }
            
            return potentialIndex.get(0);
        }
        
        
        logger.warn("Hmm, very strange: " + tub + " is not found in the transcription unit list.");
        return -1;
    }
    
    public void setConfidenceLevel(double confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }
    
    /**
     * Walks the units and the whitespace-separated words of newText in step. When a unit's text
     * differs from the current word, the current word and the three after it are searched
     * case-insensitively for it. If it is found further on, the skipped words become new units
     * inserted before it. Units with no match keep their text, and both indices simply advance.
     */
    public void updateText(String newText) {
        String[] newWords = newText.trim().split("[\\ \\n\\t\\r]+");
        int wordIndex = 0;
        int unitIndex = 0;
        while(unitIndex < this.getTranscriptionUnits().size() && wordIndex < newWords.length){
            TranscriptionUnitBase unit = this.getTranscriptionUnits().get(unitIndex);
            if(!unit.getText().equals(newWords[wordIndex])){
                int i = wordIndex, matchFoundAt=-1;
                for( ; i < newWords.length && i < wordIndex+4; i++){
                    if(newWords[i].equalsIgnoreCase(unit.getText())){
                        matchFoundAt = i;
                        break;
                    }
                }
                // Example: unit "cat" at 5000 ms against the words "the big cat" gives a match at
                // 2. "big" is inserted at 5000-3*100=4700 and then "the" at 4700-300=4400, both at
                // unitIndex, so they end up in word order.
                if(matchFoundAt>0){
                    long speedPerLetter = 100L;
                    long lastOccurTime = unit.getOccurTimeInAudioFileInMS();
                    for(i = matchFoundAt - 1;i>=wordIndex; i--){
                        TranscriptionUnit newUnit = new TranscriptionUnit(this);
                        newUnit.setText(newWords[i]);
                        lastOccurTime -= newUnit.getText().length()*speedPerLetter;
                        newUnit.setOccurTimeInAudioFileInMS(lastOccurTime);
                        this.addTranscriptionUnit(unitIndex, newUnit);
                    }
                    // Moves past the inserted units and the consumed words, so that after the
                    // increments below the unit after the match is compared with the word after
                    // it.
                    unitIndex += matchFoundAt - wordIndex;
                    wordIndex = matchFoundAt;
                }
                
            }
            unitIndex++;
            wordIndex++;
        }
        
    }
    
    /**
     * Same fixed 100 ms per letter that updateText uses when timing inserted units.
     */
    public long getAverageSpeedPerLetter(){
        return 100L;
    }
    
    /**
     * Finds the first offset in words, starting at fromIndexInWord, at which the units starting at
     * fromUnitIndex match case-insensitively in a row. A mismatch moves the word offset on by one
     * and restarts at the first unit, because the loop's ++ undoes the -1 reset. Returns null if
     * no offset reaches the required run before either list runs out.
     */
    public WordSequence findSequence(int fromUnitIndex, String[] words, int fromIndexInWord,int minUnits4Match){
        final int _fromUnitIndex=fromUnitIndex;
        for(;fromUnitIndex+fromIndexInWord < words.length && fromUnitIndex < this.getNumberOfWords(); fromUnitIndex++){
            if(!words[fromUnitIndex-_fromUnitIndex+fromIndexInWord].equalsIgnoreCase(this.getTranscriptionUnits().get(fromUnitIndex).getText())){
                fromIndexInWord++;
                fromUnitIndex = _fromUnitIndex - 1;
            }else if(fromUnitIndex-_fromUnitIndex>=minUnits4Match){
                WordSequence ws = new WordSequence();
                ws.startPos = fromIndexInWord;
                ws.len = fromUnitIndex -_fromUnitIndex;
                return ws;
            }
            
        }
        
        return null;
    }
    
    public ContactMethodBO getContactMethodUsed() {
        return contactMethodUsed;
    }
    
    
    /**
     * Clears the cached average so that this unit's confidence is counted on the next call.
     */
    public void addTranscriptionUnit(TranscriptionUnit aUnit) {
        avgAccuracy = -1;
        super.addTranscriptionUnit(aUnit);
    }
    
    
  
    public String getAudioFileLocation() {
        return audioFileLocation;
    }
    
    public void setAudioFileLocation(String trunkAudioFileLoc) {
        this.audioFileLocation = trunkAudioFileLoc;
    }
    
    
   
    /**
     * Absolute time is the recording start plus this trunk's offset: a start of 1000000 ms and an
     * offset of 2500 ms give 1002500 ms.
     */
    public Date getStartedAt() {
        return new Date(rbo.getStartTime().getTime() + relativeStartInMS);
    }
    
    public Date getFinishedAt() {
        return new java.util.Date(getStartedAt().getTime() + this.getLength());
    }
    
  
    public long getTimeShiftInRecordingInMS() {
        return relativeStartInMS;
    }
    
  
    public int getNumerOfSpeakers() {
        return numberOfSpeakers;
    }
    
   
    public RecordingBO getRecordingBO() {
        return rbo;
    }
    
    
    /**
     * Clears the cached average before the correction is applied, so getAverageAccuracy recomputes
     * it afterwards.
     */
    public void apply(TranscriptionUnitBase correction) {
        avgAccuracy = -1;
        super.apply(correction);
    }
    
    /**
     * Joins the unit texts with single spaces; trim drops the trailing one, and a trunk with no
     * units gives an empty string.
     */
    public String toSingleTrunkString(){
        StringBuffer sb = new StringBuffer();
        for(TranscriptionUnitBase unit : this.getTranscriptionUnits()){
            sb.append(unit.getText()).append(" ");
        }
        
        return sb.toString().trim();
    }
    
    public long getLength() {
        return lengthInMs;
    }
    
   
    /**
     * Averages only confidences above zero, ignoring units without one: 0.8, 0 and 0.6 give 1.4/2
     * = 0.7. The result is cached in avgAccuracy; with no positive confidence it returns 0 and
     * caches nothing.
     */
    public float getAverageAccuracy() {
        List<TranscriptionUnitBase> units = getTranscriptionUnits();
        if(units==null || units.size()==0){
            return 0;
        }
        
        if(avgAccuracy>0){
            return avgAccuracy;
        }
        
        float f = 0;
        int count = 0;
        for(TranscriptionUnitBase tub : units){
            if(tub.getConfidence()>0){
                f += tub.getConfidence();
                count++;
            }
        }
        if(f>0){
            return avgAccuracy = (f / count);
        }
        
        
        return 0;
    }
    
    /**
     * Sum of the positive confidences; divided by getWordsWithConfidence it gives the same average
     * that getAverageAccuracy computes.
     */
    public float getTotalConfidenceScore(){
        if(this.getNumberOfWords()==0){
            return 0;
        }
        
        float f = 0;
        for(TranscriptionUnitBase tub : getTranscriptionUnits()){
            if(tub.getConfidence()>0){
                f += tub.getConfidence();
            }
        }
        return f;
    }
    
    public int getWordsWithConfidence(){
         int count = 0;
        for(TranscriptionUnitBase tub : getTranscriptionUnits()){
            if(tub.getConfidence()>0){
                count++;
            }
        }
        return count;
    }

    public String getForceAlignTextFileName() {
        return forceAlignTextFile;
    }
    
    /**
     * This method will search for the possible force.align.txt file for this trunk.
     * Of course, the file is not always available.
     */
    public String findForceAlignTextFileName(){
        // A name already stored is returned without checking that its file exists.
        if(!StringUtil.getInstance().isEmpty(forceAlignTextFile)){
            return forceAlignTextFile;
        }
        if(!StringUtil.getInstance().isEmpty(getAudioFileLocation())){
            // First candidate is the audio file name with its suffix swapped for force.align.txt;
            // it is stored in the field even when that file is missing.
            forceAlignTextFile = PCNGUtil.replaceSuffix(getAudioFileLocation(),"force.align.txt");
            File forceAlignOrigFile =  PCNGConfig.getInstance().getFullAudioFilePath(forceAlignTextFile);
            if(forceAlignOrigFile.exists()){
                return forceAlignTextFile;
            }
        }
        
        //now try the file name derived from the recording
        UploadedTrunkFileNameUtil ut = new UploadedTrunkFileNameUtil(0L, rbo.getSubscriberBO(), rbo.getTrackingId(), 0L);
        File forceAlignOrigFile = new File(rbo.getRecoridngTopDir(),ut.getOrigFileName("force.align.txt"));
        // Replaces the first candidate only when this file exists or no candidate came from the
        // audio location; otherwise the audio-derived name is kept and returned even though its
        // file is missing.
        if(forceAlignOrigFile.exists()||StringUtil.getInstance().isEmpty(forceAlignTextFile)){
            forceAlignTextFile = PCNGConfig.getInstance().getRelativeAudioFilePath(forceAlignOrigFile);
        }
        return forceAlignTextFile;
        
    }

    public void setForceAlignTextFileName(String forceAlignTextFile) {
        this.forceAlignTextFile = forceAlignTextFile;
    }
    
  
    /**
     * Resolves the stored name to a full path. It does not call findForceAlignTextFileName, so it
     * returns null until a name has been set or found.
     */
    public File getForceAlignTextFile(){
        if(StringUtil.getInstance().isEmpty(this.getForceAlignTextFileName())){
            return null;
        }
        return PCNGConfig.getInstance().getFullAudioFilePath(this.getForceAlignTextFileName());
    }
    
    /**
     * Appends .ref.txt to the full audio name rather than replacing its suffix.
     */
    public File getTrueReferenceTextFile(){
        String s = audioFileLocation+".ref.txt";
        return PCNGConfig.getInstance().getFullAudioFilePath(s);
    }
    
    /**
     * Returns the fraction of words the external aligner reports as correct. The result is -1 when
     * there is no reference file, the text is empty, the script fails or its output has no total
     * line.
     */
    public float getTrueAccuracy()throws Exception{
        File f = getTrueReferenceTextFile();
        if(!f.exists()){
            return -1;
        }
        // The hypothesis text goes to a temporary file, which the finally block deletes however
        // the scoring ends.
        File tmp = File.createTempFile("pcng.true.accuracy.check.",".txt");
        float trueAccuracy = -1;
        try{
           String plainStr = getPlainString().toLowerCase();
           if(!StringUtil.getInstance().isEmpty(plainStr)){
            FileWriter fw = new FileWriter(tmp);
            try{
                fw.write(plainStr.toLowerCase());
            }finally{
                fw.close();
            }
            
               // Runs word_align.pl from the recognizer project's sphinx.tools with the reference
               // file first and the hypothesis second; its output is captured only to be scanned
               // for the total line.
               ExternalCmd cmd = new ExternalCmd("perl",new Object[]{PCNGConfig.getInstance().getConfig("pcng.recognizer.project")+"/sphinx.tools/word_align.pl",f.getAbsolutePath(),tmp.getAbsolutePath()});
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               if(CommandRunnerUtil.executeCmd(cmd,baos) == 0){
                   LineNumberReader lnr = new LineNumberReader(new StringReader(new String(baos.toByteArray())));
                   String startsWith = "TOTAL Percent correct = ";
                   String line;
                   while((line = lnr.readLine())!=null){
                       if(line.startsWith(startsWith)){
                           line = line.substring(startsWith.length());
                           int index = line.indexOf("%");
                           // Takes the number before the percent sign: "TOTAL Percent correct =
                           // 87.5%" gives 0.875.
                           trueAccuracy = Float.parseFloat(line.substring(0,index))/100;
                           break;
                       }
                   }
                   baos.close();
               }
           }
        }catch(Exception ex){
            // Parsing and command errors are printed and leave the result at -1.
            ex.printStackTrace();
            
        }finally{
            tmp.delete();
        }
        
        return trueAccuracy;
    }

    public BadRecognitionResultReason getBadResultReason() {
        return badResultReason;
    }

    public void setBadResultReason(BadRecognitionResultReason badResultReason) {
        this.badResultReason = badResultReason;
    }

    public long getRelativeStartInMS() {
        return relativeStartInMS;
    }

    public void setRelativeStartInMS(long relativeStartInMS) {
        this.relativeStartInMS = relativeStartInMS;
    }
    
  
    public long getLengthInMs() {
        return getLength();
    }

    public void setLengthInMs(long lengthInMs) {
        this.lengthInMs = lengthInMs;
    }

    public void setNumberOfSpeakers(int numberOfSpeakers) {
        this.numberOfSpeakers = numberOfSpeakers;
    }

    public boolean isLoadedWithHumanTranscription() {
        return loadedWithHumanTranscription;
    }

    public void setLoadedWithHumanTranscription(boolean loadedWithHumanTranscription) {
        this.loadedWithHumanTranscription = loadedWithHumanTranscription;
    }
    
    /**
     * Returns the stored length unchanged; nothing on this path throws, despite the declared
     * Exception.
     */
    public long getAudioLengthInMS() throws Exception{
        return getLengthInMs();
    }

    
  
    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public long getSavedUploadedAudioTrunkId() {
        return savedUploadedAudioTrunkId;
    }

    public void setSavedUploadedAudioTrunkId(long savedUploadedAudioTrunkId) {
        this.savedUploadedAudioTrunkId = savedUploadedAudioTrunkId;
    }
}
