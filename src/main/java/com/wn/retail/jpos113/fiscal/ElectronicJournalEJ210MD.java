package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * A class to handle electronic journal (EJ) issues for devices that follow the EJ.210 protocol definition.
 * This class adds the message digest (MD) features to the normal EJ.210 features of the parent classes:
 * the SHA-1 message digest of the EJ file is computed, written to an MD file and confirmed to the device.
 * <p>
 * The confirmation of the EJ transfer is done by the derivatives. <b>So instances of this class are not creatable.</b>
 */
public abstract class ElectronicJournalEJ210MD extends ElectronicJournalEJ210
{
  
  /**
   * Create a new EJ controlling class and assigns it to the given MFC command processor.
   *
   * @param cmdProcessor a running MFC command processor instance (not null checked)
   * @param logger logger for this EJ usage (not null checked)
   */
  protected ElectronicJournalEJ210MD( final CmdProcessor cmdProcessor, final WNLogger logger ) 
  {
    super( cmdProcessor, logger );
  }


  /**
   * Verifies the EJ file by calculating its message digest, writing it to the MD file and confirming
   * the EJ transfer with it.
   *
   * @param ejFile EJ file to verify, especially it's content
   */
  @Override
  protected void verifyEJFile( final File ejFile )
    throws JposException
  {
    try 
    {
      // The digest is taken over the file contents as they are on disk right now.
      final String messageDigest = computeSHA1MessageDigest( ejFile );
      logger.debug("EJ message digest: %s", messageDigest );
      
      // The MD file name is derived from the ejFile field, not from the parameter.
      final File mdFile = buildMDFile( this.ejFile );
      if (mdFile == null)
      {
        throw new JposException( JposConst.JPOS_E_FAILURE,
            "readOutEJContentForDayClose(): EJ content read out failed due to message digest file could not be built" );        
      }
      // The MD file is written before the device is told. If writing fails, an IOException is
      // raised and confirmEJTransfer is not called.
      writeMessageDigestToFile( messageDigest, mdFile );
      logger.debug("EJ message digest written to file " + mdFile );
      
      confirmEJTransfer( messageDigest );      
    }
    catch( NoSuchAlgorithmException e ) {
      throw new JposException( JposConst.JPOS_E_FAILURE,
          "readOutEJContentForDayClose(): " + e.getMessage() );        
    }
    catch( IOException e ) {
      throw new JposException( JposConst.JPOS_E_FAILURE,
          "readOutEJContentForDayClose(): " + e.getMessage() );      
    }
  }


  /**
   * Confirms a successful EJ transfer to the device.
   *
   * @param messageDigest the message digest computed from the EJ file
   * 
   * @throws JposException in case of transfer problems
   */
  protected abstract void confirmEJTransfer( final String messageDigest )
    throws JposException; 
  

  /**
   * Writes a message digets to a file. 
   * <p>
   * An existing message digest file is deleted before it is written again.
   *
   * @param messageDigest message digest in hexadecimal ASCII values
   * @param mdFile file to write the message digest at
   * @throws IOException if the existing file cannot be deleted or writing fails
   */
  protected static void writeMessageDigestToFile( final String messageDigest, final File mdFile )
    throws IOException
  {
    // Deleting first makes a file that cannot be replaced fail with an IOException, instead of
    // keeping its old digest.
    if ( mdFile.exists() && ( mdFile.delete() == false) )
        throw new IOException("message digest file '" + mdFile.getAbsolutePath() + "' cannot be deleted before it is recreated - writing message digest file failed");        

    final BufferedWriter writer = new BufferedWriter( new FileWriter(mdFile) );
    writer.write( messageDigest );
    writer.close();  // closes also the file.    
  }



  /**
   * Compute the SHA-1 messages digest value of a file and return it.
   *
   * @param file file for which to determine the SHA-1 value
   * @return the value as upper case hexadecimal String representation
   *
   * @throws NoSuchAlgorithmException if no "SHA-1" message digest is available
   * @throws IOException if the file could not be read
   */
  protected static String computeSHA1MessageDigest(final File file)
    throws NoSuchAlgorithmException, IOException
  {
    // Throws NoSuchAlgorithmException if the runtime provides no SHA-1. verifyEJFile maps this to
    // JPOS_E_FAILURE.
    MessageDigest md = MessageDigest.getInstance("SHA-1");

    FileInputStream in = new FileInputStream( file );  // FileNotFoundException
    try
    {
      byte[] data = new byte[1024];
      int len;
      // read returns -1 at end of file. With a 1024-byte buffer it never returns 0, so the test
      // stops exactly at EOF.
      while ((len = in.read(data)) > 0)                           // IOException
        md.update(data, 0, len);
    }
    finally
    {
      in.close();                                                 // IOException
    }

    byte[] messageDigest = md.digest();

    final StringBuilder  messageDigestString = new StringBuilder(messageDigest.length);
    for (int i = 0; i < messageDigest.length; i++) {
      // The & 0xFF keeps negative bytes from becoming eight hex digits. Single digits get a
      // leading "0" below, for example 0x0A becomes "0A".
      String hexNumber = Integer.toHexString(messageDigest[i] & 0xFF);
      if (hexNumber.length() == 1)
        messageDigestString.append("0");
      messageDigestString.append(hexNumber);
    }
    // A 20-byte SHA-1 always gives 40 upper-case hex characters.
    return messageDigestString.toString().toUpperCase();
  }




  /**
   * Builds the MD file for an EJ file.
   * The digest file lies in the same directory and is named like the EJ file with <code>.md</code> appended.
   *
   * @param ejFile current EJ file for which to build the digest file
   *
   * @return the corresponding MD file
   */
  protected File buildMDFile(final File ejFile)
  {
    // For a name without a directory, getParentFile returns null, and the MD file then resolves
    // relative to the working directory.
    return new File( ejFile.getParentFile(), ejFile.getName() + ".md" );
  }





  /**
   * Get the number of the currently open EOD by calling the EJ_GET_EOD_RANGE command.
   * 
   * @return the number of the current open eod
   * @throws JposException in case of communication failures or a wrong answer
   */
  @Override
  protected final String queryCurrentEODNumber()
    throws JposException
  {
    final List<MFC.Answer> answerList = cmdProcessor.processSynchron
        (
         ejCmdCreatorEJ210().createEJ_GET_EOD_RANGE()
        );

    final MFC.ESCsAnswer escsAnswer = CmdProcessor.lastESCsAnswer( answerList, "queryCurrentEODNumber(): no ESCs answer received for EJ_GET_EOD_RANGE" );    
    // Two parameters are required, but only the first, the open EOD number, is returned.
    if( (escsAnswer.hasParameters()) && (escsAnswer.parameterCount() >= 2) )
                          
    {
      return escsAnswer.parameter(0);
    }
    throw new JposException( JposConst.JPOS_E_FAILURE,
        "queryCurrentEODNumber(): wrong answer received for EJ_GET_EOD_RANGE" );    
  }
  
  
}  // end of class
