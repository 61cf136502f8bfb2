package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * A class to handle electronic journal (EJ) issues for devices that follow the EJ.210 protocol definition.
 * <p>
 * The EJ content is read out sector by sector from the device and written to an EJ file. A sector that is
 * not completely filled is written to a separate tail file, so that the main EJ file only contains complete
 * sectors and the read out can be resumed after an application restart.
 */
public abstract class ElectronicJournalEJ210 extends ElectronicJournalBase implements ElectronicJournal
{
  /// Sector size of EJ.210 devices in bytes.
  protected static final int EJ_BLOCK_SIZE   = 512;

  /// Configuration key that switches the restore of an existing EJ file on application restart on or off.
  private static final String CONF_RESTORE_EJ_FILE_ON_RESTART = "restoreEJFileOnRestart";
  
  /// Number of the current sector being in progress to read out from the device and transfered to the current file.
  private int  currentSectorNumber = 0;

  /// Configured indicator, if an EJ file (if available) shall be restored or not on application restart during day.
  private boolean    configuredRestoreEJFileOnApplicationRestart = false;

  
  
  /**
   * Create a new EJ controlling class and assigns it to the given MFC command processor.
   *
   * @param cmdProcessor a running MFC command processor instance (not null checked)
   * @param logger logger for this EJ usage (not null checked)
   */
  protected ElectronicJournalEJ210( final CmdProcessor cmdProcessor, final WNLogger logger ) 
  {
    super( cmdProcessor, logger );
  }



  /**
   * Creates and returns the needed EJ command creator for this device.
   *
   * @return EJ command creator
   */
  @Override
  protected final EJCmdCreator ejCmdCreator()
  {
    return ejCmdCreatorEJ210();
  }


  /**
   * Creates and returns a new EJCmdCreatorEJ210 instance.
   * This method is for ease of derivations to implement different EJCmdCreatorEJ210 instances
   *
   * @return EJ command creator EJCmdCreatorEJ210 for this device
   */
  protected abstract EJCmdCreatorEJ210 ejCmdCreatorEJ210();
  

  
  /**
   * Retrieves the configuration values needed by this class.
   * The restore of an EJ file on restart is only switched on if the value is "on" (case insensitive).
   *
   * @param serviceConfiguration service configuration to retrieve the property values from
   */
  @Override
  public void loadConfiguration( final OSServiceConfiguration  serviceConfiguration )
  {
    super.loadConfiguration( serviceConfiguration );
    
    // Only a value equal to "on" ignoring case, such as "ON", turns the restore on. A missing key
    // or any other text leaves it off.
    final String csrtEJonSU = serviceConfiguration.getValue(CONF_RESTORE_EJ_FILE_ON_RESTART);
    
    if( csrtEJonSU == null )
      configuredRestoreEJFileOnApplicationRestart = false;
    else if( csrtEJonSU.compareToIgnoreCase("on") == 0 )
      configuredRestoreEJFileOnApplicationRestart = true;
    else 
      configuredRestoreEJFileOnApplicationRestart = false;
    
    logger.info("%s is configured to %b",
        new Object[]{ CONF_RESTORE_EJ_FILE_ON_RESTART, configuredRestoreEJFileOnApplicationRestart } );
  }



  /**
   * Initializes some internal properties when the device is becoming enabled.
   * If this behavior is overwritten, always the overwritten method must be called as first statement in
   * the overwritten method.
   */
  @Override
  public void initializePropertiesOnDeviceEnable()
  {
    super.initializePropertiesOnDeviceEnable();

    // The restore is switched on only if the day is already open and the restore is configured. In
    // every other case the defer flag keeps whatever value the superclass set.
    if( cmdProcessor.mfc().fiscalStatus().dayOpened() && configuredRestoreEJFileOnApplicationRestart )
    { // when this service enable is done during a running day, try to restore alread read out EJ entries
      deferEJReadOutToZReport = false;
      logger.debug("DS enabled during running day - try to restore EJ file if possible");
    }
  }
  

  
  /**
   * This implementation uses a sector-based EJ read out. Sectors are read one by one from the device and 
   * appended to the EJ file, so the EJ file only grows in quantities of 1 sector, 512 bytes.
   * 
   * Only the last sector returns less than 512 bytes. That one is written to a separate EJ tail file, which
   * makes sure the main EJ content file contains sectors with 512 bytes only.
   */
  @Override
  protected void updateEJFile( final File  file )
  {
    // If no sector has been read yet but a non-empty EJ file exists, determine the sector
    // to continue with from the size of the existing EJ file.
    
    if (currentSectorNumber == 0 && file.exists())
    { // initially, the EJ file seams to exist. The file might contain data or might be an empty file
      // An existing but empty file keeps sector 0 and is appended to from the start.
      if (file.length() > 0)
      {  // if the EJ file exists and is not empty, find out the current sector again
        logger.debug("EJ file '" + ejFile + "' exists, try to determine the alreay read sectors" );
        // Returns 0 if the length is not a multiple of 512. A non-empty file with a valid length
        // always gives a value above 0.
        currentSectorNumber = restoreCurrentSectorNumber( ejFile );
        logger.debug("updateEJFile(): current sector restored to %d", currentSectorNumber );
                
        // A result of 0 for a non-empty file means its length was not a whole number of sectors.
        // Appending from sector 0 to it would duplicate content, so it is deleted first.
        if (currentSectorNumber == 0 && ejFile.length() > 0)
        { // the existing EJ file content cannot be used for continuing, so it is removed
          // to restart the read out from sector 0 again
          logger.debug("EJ file '" + ejFile + "' is not empty and needs to be deleted for recovering");
          boolean fileDeleted = ejFile.delete();
          if (!fileDeleted)
          { // the EJ file could not be deleted, so the EJ read out is deferred to the ZReport
            logger.warn("WARNING: EJ file '" + ejFile + "' could not be deleted for recovering; defer EJ read out to Z report" );
             deferEJReadOutToZReport = true;
             // Nothing is read in this call. currentSectorNumber stays 0, so the next call checks
             // the file again.
             return;
          }                    
        }
      }
    }    

    // Reading starts at currentSectorNumber. That is 0 for a new file, or the restored count of
    // complete sectors.
    updateEJFileUptoLastSector(file);
  }



  /**
   * Appends the requested EJ file content to the EJ file. 
   * No exceptions are thrown here; in case of errors the {@link #deferEJReadOutToZReport} field is set
   * to true and an entry is created in the log.
   */
  private void updateEJFileUptoLastSector(final File file)
  {
    try {
      // The main file is always opened in append mode, so earlier complete sectors are kept.
      final OutputStream ejWriter     = new BufferedOutputStream( new FileOutputStream(file, true) );
      // The tail file is opened without append. Each call truncates it, so it holds at most the
      // last partial sector read, or nothing if none was returned.
      final OutputStream ejTailWriter;
      try {
        ejTailWriter = new BufferedOutputStream( new FileOutputStream(buildEJTailFile(file), false) );
      }
      catch( IOException e ) {
        ejWriter.close();
        throw e;
      }
      catch( SecurityException e ) {
        ejWriter.close();
        throw e;
      }

        try {
          String  sectorContent;
          
          // read out EJ content sector-wise until a non-full EJ sector returned.
          do {                
            // Retries up to 3 times inside the query. null means all tries failed.
            sectorContent = queryEJSectorContent( currentEODNumber, currentSectorNumber );
            if( sectorContent == null )
            { // Defer EJ content write to ZReport
              deferEJReadOutToZReport = true;
              logger.warn("updateEJFile(): EJ content read out failed for EOD %s sector %d; EJ read out deferred to ZReport",
                  new Object[]{ currentEODNumber, currentSectorNumber } );
              // The finally block still closes both writers. Sectors written before the failure
              // stay in the main file.
              return;
            }

            // Only a sector of exactly 512 characters counts as complete. A shorter one, including
            // an empty one, goes to the tail file and ends the loop. currentSectorNumber is not
            // advanced, so the next call or completeEJFile asks for that sector again.
            if (sectorContent.length() != EJ_BLOCK_SIZE)
            { // a non-full sector goes to the tail file and ends the read out
              writeToEJFile(ejTailWriter, sectorContent);
              break;
            }
            
            // The main file grows by exactly 512 bytes here, which keeps its length a multiple of
            // the sector size.
            writeToEJFile( ejWriter, sectorContent );
            
            // increase sector to read, which then also is used for the next
            // #completeEJFile() call to build the second part of the current EOD
            currentSectorNumber++;  
          } while( true );
        }
        catch( IOException e ) {
          deferEJReadOutToZReport = true;
          logger.error("updateEJFile(): file IO exception during EJ read out - EJ read out deferred to ZReport %s", e.getMessage() );
        }
        finally {
          ejWriter.close();
          ejTailWriter.close();
        }
    }
    catch( IOException e ) {
      deferEJReadOutToZReport = true;
      logger.error("updateEJFile(): file IO exception during EJ file open or close - EJ read out deferred to ZReport %s", e.getMessage() );
    }
    catch( SecurityException e ) {
      deferEJReadOutToZReport = true;
      logger.error("updateEJFile(): file security exception during EJ file open or close - EJ read out deferred to ZReport %s", e.getMessage() );      
    }
  }


  
  /**
   * Determines the next sector number to read from the size of an existing EJ file.
   *
   * @return the number of complete sectors in the file, or 0 if the file does not exist, is a directory
   *         or its size is not a multiple of the sector size
   */
  private int restoreCurrentSectorNumber( final File ejFile )
  {
    if ( ejFile.exists() && !ejFile.isDirectory() ) 
    {
      // For example, 1600 bytes leaves a remainder of 64 and gives 0. 1536 bytes leaves 0 and
      // gives sector 3.
      final long sectorSizeRemainder = ejFile.length() % EJ_BLOCK_SIZE;      
      if (sectorSizeRemainder != 0 )
      { // since the EJ file length is not a multiple of the sector size,
        // the EJ file cannot be continued and has to be read out from sector 0 again
        logger.debug("restoreCurrentSectorNumber(): file size " + ejFile.length() + " of '" + ejFile
                     + "' is not a multiple of sector site " + EJ_BLOCK_SIZE
                     + " - EJ file must me restored, return sector number 0." );
        return 0; 
      }
      else return (int) (ejFile.length() / EJ_BLOCK_SIZE);
    }
    else return 0; // if the file does not exist, the current sector number is 0 and no restore was necessary      
  }


  
  /**
   * Return the corresponding EJ tail file name to a given EJ file name.
   */
  protected String buildEJTailFile(final File ejFile) { return ejFile.getAbsolutePath() + ".tail"; }



  /**
   * Appends one sector content the EJ file/.tail-file. 
   */
  private void writeToEJFile(final OutputStream ejWriter, final String sectorContent )
      throws IOException
  {
    // Only the low 8 bits of each char are written. A 512-character sector therefore adds exactly
    // 512 bytes, and the file length matches the sector count.
    for( final char c : sectorContent.toCharArray() ) 
      ejWriter.write( c & 0xff );
    logger.debug(  "writeToEJFile(): EOD " + currentEODNumber + 
                   " sector " + currentSectorNumber + " with " + sectorContent.length() + 
                   " bytes written to " + ejFile + " or its corrsponding .tail file");
  }



  @Override
  protected void completeEJFile( final File  file )
      throws JposException 
  {
    try {
      // A sector number of 0 means nothing was read before, so any existing content is
      // overwritten. Otherwise reading continues at the sector where the partial read stopped, and
      // that sector is fetched again in full.
      final boolean appendMode = currentSectorNumber != 0;
      final OutputStream ejWriter = new BufferedOutputStream( new FileOutputStream(file, appendMode) );
        try {
          String  sectorContent;
          int     sectorSize      = 0;
          
          // read out EJ content sector-wise until a non-full EJ sector returned.
          do {                
            // Unlike updateEJFile, a failed read here is an error, not a deferral.
            sectorContent = queryEJSectorContent( currentEODNumber, currentSectorNumber );
            if( sectorContent == null )
            {
              throw new JposException( JposConst.JPOS_E_FAILURE,
                  "completeEJFile(): EJ content read out failed for EOD " + currentEODNumber + 
                  " sector " + currentSectorNumber );
            }

            sectorSize = sectorContent.length();
            // An empty final sector ends the loop without writing anything.
            if (sectorSize > 0)
              writeToEJFile( ejWriter, sectorContent );
            
            // The number also advances past the last, short sector. For example, sectors of 512,
            // 512 and 276 bytes take three queries, and the file ends at 1300 bytes.
            currentSectorNumber++;  
          } while( sectorSize == EJ_BLOCK_SIZE );
        }
        catch( IOException e ) {
          throw new JposException( JposConst.JPOS_E_FAILURE,
              "completeEJFile(): file IO exception during EJ read out - " + e.getMessage() );
        }
        finally {
          ejWriter.close();
        }
    }
    catch( IOException e ) {
      throw new JposException( JposConst.JPOS_E_FAILURE,
          "completeEJFile(): file IO exception during EJ file open or close - " + e.getMessage() );
    }
    catch( SecurityException e ) {
      throw new JposException( JposConst.JPOS_E_FAILURE,
          "completeEJFile(): file security exception during EJ file open or close - " + e.getMessage() );     
    }
  }



  /**
   * Queries the EJ content of an EJ sector, with up to 3 tries.
   *
   * @param eodNumber EOD number to request the sector of
   * @param sectorNumber sector number to request
   * @return the sector content in case of success or null if there was either and answer that mismatched the expectations or some communication failed
   */
  protected String queryEJSectorContent( final String  eodNumber,
                                         final int     sectorNumber )
  {
    String  content   = null;
    // A successful answer leaves the loop through break before the counter is decremented. Only
    // failed tries use up one of the 3.
    int     tryCount  =    3;
    do {
      String  errMsg  =   "";
      try {
        final List<MFC.Answer>   answerList = cmdProcessor.processSynchronWithoutErrorCheck
            (
             ejCmdCreatorEJ210().createEJ_GET_DATA( eodNumber, Integer.toString(sectorNumber) )
            );

        errMsg          = "";
        final MFC.ESCsAnswer escsAnswer = CmdProcessor.lastESCsAnswer( answerList, "no ESCs answer received for EJ_GET_DATA" );    
        // At least two parameters are required: the echoed sector number and the sector content.
        if( (escsAnswer.hasParameters()) && (escsAnswer.parameterCount() >= 2) )
                              
        {
          // first parameter is the returned sector number, which must match the requested one
          if (Integer.parseInt(escsAnswer.parameter(0)) == sectorNumber)
          {            
            content = escsAnswer.parameter(1);
            break;
          }
          else
            errMsg = "sectorNumber " + sectorNumber + " does not match the returned sectorNumber " + escsAnswer.parameter(0);
        }
        else errMsg = "wrong ESCs answer";        
      }
      catch (final NumberFormatException e) {
        errMsg = "number format exception for ESCs answer parameter: " + e.getMessage();
      }
      catch( final JposException e ) {
        errMsg = "EJ_GET_DATA failed: " + e.getMessage();
      }

      // the EJ sector query was not successful; log it and retry while tries are left
      tryCount--;
      // This point is reached only after a failed try, so each failure is logged once.
      if (content == null)
        logger.warn("readEJSectorContent(): error during EJ content read out: %s", errMsg );      
    }while( (content == null) && (tryCount > 0) );
    
    return content;
  }


  
  /**
   * Builds an EJ file for a defined EOD number and returns it.
   * The file will be build either
   * <ul>
   * <li> in the configured file directory if given</li>
   * <li> in the temporary directory of the OS Java is running on if configured{@link #configuredEJFilesDirectory} is left empty</li>
   * </ul>
   * <p>
   * The EJ file name is built from the four parameters of the EJ_GET_EOD_ENTRY answer.
   * If these cannot be determined, the current date/time is used for the file name.
   *
   * @param eodNumber the number of the EOD the file is to be built for
   * @return the build file of null if something went wrong
   */
  @Override
  protected File buildEJFile( final String eodNumber )
  {
    try 
    {
      StringBuilder filenamePreSeparatorReplacement = null;
      // try to call the MFC to find out all needed identification parts of the filename
      // if the MFC returns with a usable identification, build the filename from, else, map the date/time
      try {
        // processSynchron checks for errors. A failure leaves the name parts unset and falls back
        // to the date/time name.
        List<MFC.Answer> answerList = cmdProcessor.processSynchron( ejCmdCreatorEJ210().createEJ_GET_EOD_ENTRY( eodNumber ) );
  
        final MFC.ESCsAnswer escsAnswer = CmdProcessor.lastESCsAnswer( answerList, "no ESCs answer received for EJ_GET_EOD_ENTRY" );
        // With fewer than four parameters the builder stays null, and the date/time name is used
        // instead.
        if( (escsAnswer.hasParameters()) && (escsAnswer.parameterCount() >= 4) )
        {    
          filenamePreSeparatorReplacement = new StringBuilder();
          
          // The name is the four parameters joined by "-", such as "p0-p1-p2-p3" plus ".ej". The
          // same answer always gives the same path, so a file from before a restart is found
          // again.
          filenamePreSeparatorReplacement.append( escsAnswer.parameter(0) );
          filenamePreSeparatorReplacement.append( "-" );
          filenamePreSeparatorReplacement.append( escsAnswer.parameter(1) );
          filenamePreSeparatorReplacement.append( "-" );
          filenamePreSeparatorReplacement.append( escsAnswer.parameter(2) );
          filenamePreSeparatorReplacement.append( "-" );
          filenamePreSeparatorReplacement.append( escsAnswer.parameter(3) );
        }
      }
      catch( JposException e ) {
        logger.error( "buildEJFile(): EJ file could not be built due to communication error: %s", e.getMessage() );
      } 
      
      if( filenamePreSeparatorReplacement != null )
      {
        if (      (configuredEJFilesDirectory != null) 
              &&  (configuredEJFilesDirectory.isDirectory()) )
        {
          // Only the File object is built here and no file is created. updateEJFile detects
          // whether it already exists.
          final File newEODEJFile = new File( configuredEJFilesDirectory, filenamePreSeparatorReplacement + ".ej" );
          return newEODEJFile;
        }
        else
        {
          final String tempDir = System.getProperty("java.io.tmpdir");
          if (tempDir != null)
          {
            final File newEODEJFile = new File( tempDir, filenamePreSeparatorReplacement + ".ej" );
            return newEODEJFile;            
          }
          else
          {
            // no temporary directory property available, so let the OS create a temporary file
            final File newEODEJFile = File.createTempFile( filenamePreSeparatorReplacement.toString() + "-", ".ej" );
            return newEODEJFile;
          }
        }
      }
      else 
      { // If the file identification parts are not available, either 
        // - by a communication failure or 
        // - by lacking one or more of these parts,
        // use the date/time instead to create a best effort EJ filename.
        final SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyHHmmss");
        final Date currentDate = new Date(System.currentTimeMillis());
  
        // The 14-digit time stamp is used as the temporary file prefix. createTempFile adds a
        // generated part, so two calls within the same second still get different files.
        final String tmpFileName = formatter.format(currentDate);
        if (    (configuredEJFilesDirectory != null) 
            &&  (configuredEJFilesDirectory.isDirectory()) )
        {
          return File.createTempFile( tmpFileName, ".ej", configuredEJFilesDirectory );
        }
        else
        {
          return File.createTempFile( tmpFileName, ".ej" );
        }
      }
    }
    catch (final IOException e) {
      logger.error( "buildEJFile(): EJ file could not be built due to IO error: %s", e.getMessage() );
    } 
    
    // Only reached after an IOException. Callers must handle null.
    return null;
  }



  /**
   * Resets the reading position to sector 0.
   */
  @Override
  protected void resetEJFileReading()
  {
    // The next updateEJFile or completeEJFile starts from sector 0 again.
    currentSectorNumber = 0;
    logger.debug("resetEJFileReading(): EJ file will be read beginning from sector 0");
  }

}  // end of class
