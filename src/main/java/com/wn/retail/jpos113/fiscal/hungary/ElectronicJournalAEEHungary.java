/*
 * Drives the electronic journal of a fiscal printer for Hungary: it names the host journal file,
 * reads journal days sector by sector from the printer, and, after a day's file is written, runs
 * an external EJVERIFY tool on it. When the printer reports compressing mode, the tool's
 * compressed output is written back to the printer's card in 512-byte sectors, and the tool's
 * check file is sent to confirm the transfer. The read-out-off flag is set in beginFiscalDay from
 * configuration and the printer's compressing mode, and it makes buildEJFile, updateEJFile and
 * completeEJFile do nothing. The nested CFCardStatus decodes the card bits of fiscal status byte
 * 2.
 */
package com.wn.retail.jpos113.fiscal.hungary;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.Country;
import com.wn.retail.jpos113.fiscal.EJCmdCreatorEJ210;
import com.wn.retail.jpos113.fiscal.ElectronicJournalEJ210;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.MFC;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * Electronic Journal implementation for Hungary (AEE MFC).
 */
class ElectronicJournalAEEHungary extends ElectronicJournalEJ210 {

	/**
	 * Shared try limit for sector writes, write-sector queries, old-firmware sector reads and the
	 * per-sector write loop in transferCompressedEJFile.
	 */
	private static final int EJ_WRITEREAD_RETRY_COUNT = 3;

	private final EJCmdCreatorAEEHungary ejCmdCreator;


	/**
	 * Wraps fiscal status byte 2 and reads the card fields out of it with bit masks; the value can
	 * be replaced later through updateCFCardStatus.
	 */
	static class CFCardStatus {

		/**
		 * Bits 3 and 4 together form a two-bit card state: 0x00 is filling OK, 0x08 is not
		 * present, 0x10 is wrong, 0x18 is full.
		 */
		private static final byte BIT3_4_MASK = 0x18;
		private static final byte BIT5_MASK = 0x20;
		private static final byte BIT6_MASK = 0x40;

		/**
		 * Marker for "no status received yet"; isUpdated compares against it. While it is held,
		 * every bit is set, so cardFull, cardNearlyFull and ejMemDataPending all return true.
		 */
		private static final byte NOT_YET_SET_CARD_STATUS = (byte) 0xFF;

		private byte mfStatusByte2;

		CFCardStatus(byte mfStatusByte2) {
			this.mfStatusByte2 = mfStatusByte2;
		}

		static CFCardStatus createInitCFCardStatus() {
			return new CFCardStatus(NOT_YET_SET_CARD_STATUS);
		}

		boolean isUpdated() {
			return (mfStatusByte2 != NOT_YET_SET_CARD_STATUS);
		}

		void updateCFCardStatus(byte mfStatusByte2) {
			this.mfStatusByte2 = mfStatusByte2;
		}


		// Byte 2 Bit 3-4 00 => filling status OK
		boolean fillingStatusOK() {
			// Example: status 0x28 masks to 0x08, so this is false and cardNotPresent is true,
			// while bit 5 makes cardNearlyFull true as well.
			return ((mfStatusByte2 & BIT3_4_MASK) == 0);
		}

		// Byte 2 Bit 3-4 11 => card full
		boolean cardFull() {
			return ((mfStatusByte2 & BIT3_4_MASK) == BIT3_4_MASK);
		}

		// Byte 2 Bit 3-4 01 => Compact flash not present
		boolean cardNotPresent() {
			return (mfStatusByte2 & BIT3_4_MASK) == 0x08;
		}

		// Byte 2 Bit 3-4 10 => Compact flash wrong
		boolean cardWrong() {
			return (mfStatusByte2 & BIT3_4_MASK) == 0x10;
		}

		// Byte 2 Bit 5 => Compact flash near end
		boolean cardNearlyFull() {
			return ((mfStatusByte2 & BIT5_MASK) == BIT5_MASK);
		}

		// Byte 2 Bit 6 => Electronic Journal memory data is pending
		boolean ejMemDataPending() {
			return ((mfStatusByte2 & BIT6_MASK) == BIT6_MASK);
		}
	}


	/**
	 * The creator is kept in its own field so the Hungary-specific commands (CF write, write
	 * sector, compressing mode, ticket selection) can be built; the base class receives it through
	 * ejCmdCreatorEJ210.
	 */
	ElectronicJournalAEEHungary(CmdProcessor cmdProcessor, EJCmdCreatorAEEHungary ejCmdCreator, final WNLogger logger) {
		super(cmdProcessor, logger);
		this.ejCmdCreator = ejCmdCreator;
	}

	@Override
	protected final EJCmdCreatorEJ210 ejCmdCreatorEJ210() {
		return ejCmdCreator;
	}


	/**
	 * Output directory handed to EJVERIFY and used to find its compressed and check files; it
	 * falls back to the plain EJ files directory.
	 */
	private static final String CONF_KEY_COMPRESSED_EJ_FILES_DIR = "CompressedEJFilesDir";
	private File configuredCompressedEJFilesDir;
	private static final String CONF_KEY_EJVERIFY_PATH = "EJVERIFYPath";
	private String configuredEJVERIFYPath;
	private static final String CONF_KEY_EJ_READ_OUT = "EJReadOut";
	/**
	 * Configured wish only; it takes effect in ejReadOutOff when beginFiscalDay runs.
	 */
	private boolean configuredEJReadOutOff = false;
	/**
	 * Effective switch read by buildEJFile, updateEJFile and completeEJFile; false until the first
	 * beginFiscalDay.
	 */
	private boolean ejReadOutOff = false;

	@Override
	public void loadConfiguration(OSServiceConfiguration serviceConfiguration) {
		// The base class must load first because the fallback below reads
		// configuredEJFilesDirectory, which that call sets.
		super.loadConfiguration(serviceConfiguration);

		// configure for EJ file archiving
		String configValue = serviceConfiguration.getValue(CONF_KEY_COMPRESSED_EJ_FILES_DIR);
		if (configValue != null) {
			configuredCompressedEJFilesDir = new File(configValue);
		} else {
			configuredCompressedEJFilesDir = configuredEJFilesDirectory;
			logger.warn("%s is not configured; use " + configuredEJFilesDirectory + " instead", CONF_KEY_COMPRESSED_EJ_FILES_DIR);
		}
		logger.info("%s is configured to '" + configuredCompressedEJFilesDir + "'", CONF_KEY_COMPRESSED_EJ_FILES_DIR);
		// An unusable directory is only logged; the problem surfaces later when EJVERIFY writes
		// its output there.
		if (!(configuredCompressedEJFilesDir.isDirectory() && configuredCompressedEJFilesDir.canWrite())) {
			logger.warn("WARNING: " + configuredCompressedEJFilesDir + " does not exist or is not writable");
		}

		configValue = serviceConfiguration.getValue(CONF_KEY_EJVERIFY_PATH);
		if (configValue != null) {
			configuredEJVERIFYPath = configValue;
		} else {
			configuredEJVERIFYPath = "WINEJVERIFY";
			logger.warn("%s is not configured; use %s instead", CONF_KEY_EJVERIFY_PATH, configuredEJVERIFYPath);
		}
		logger.info("%s is configured to %s", CONF_KEY_EJVERIFY_PATH, configuredEJVERIFYPath);

		// configure EJReadOut
		configValue = serviceConfiguration.getValue(CONF_KEY_EJ_READ_OUT);
		// Only a missing value or "ON" in any letter case keeps read out on; any other text,
		// including an empty one, switches it off.
		if (configValue == null) {
			configuredEJReadOutOff = false;
		} else if (configValue.compareToIgnoreCase("ON") == 0) {
			configuredEJReadOutOff = false;
		} else {
			configuredEJReadOutOff = true;
		}

		if (configuredEJReadOutOff) {
			logger.info("%s is configured to OFF", CONF_KEY_EJ_READ_OUT);
		} else {
			logger.info("%s is configured to ON", CONF_KEY_EJ_READ_OUT);
		}
	}


	@Override
	protected final File buildEJFile(String eodNumber) {
		// Returning null tells the caller there is no file to build while read out is off.
		if (ejReadOutOff) {
			logger.debug("EJ read out disabled - skip buildEJFile()");
			return null;
		}
		final String EJ_FILE_EXTENSION = ".EJ";
		// The ejFile name is passed unquoted to the WINEJVERIFY tool execution,
		// so it must not contain spaces or other special characters.
		try {
			StringBuilder fileName = null;
			try {
				// The EOD entry answer is expected to carry the printer serial number as its first
				// parameter; fewer than two parameters leaves fileName null and selects the
				// timestamp fallback below.
				final List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(ejCmdCreator.createEJ_GET_EOD_ENTRY(eodNumber));
				final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "no ESCs answer received for EJ_GET_EOD_ENTRY");
				if (answer.hasParameters() && answer.parameterCount() >= 2) {
					final String serialNumber = answer.parameter(0);
					// file name format : <last 4 digits of serial><4 digits EOD><EJ extension>
					fileName = new StringBuilder();
					// Example: serial "AB12345678" and EOD "7" give "5678" then padding "000" then
					// "7", so the file is "56780007.EJ"; an EOD of four or more digits is appended
					// unpadded.
					fileName.append(serialNumber.substring(serialNumber.length() - 4));
					if (eodNumber.length() < 4) {
						for (int i = 0; i < (4 - eodNumber.length()); i++) {
							fileName.append("0");
						}
					}
					fileName.append(eodNumber);
				}
			} catch (JposException e) {
				logger.error("buildEJFile(): EJ file could not be built due to communication error: %s", e.getMessage());
			}

			if (fileName != null) {
				// an ej file name could be built per convention; now build the full file path
				if (configuredEJFilesDirectory != null && configuredEJFilesDirectory.isDirectory()) {
					return new File(configuredEJFilesDirectory, fileName + EJ_FILE_EXTENSION);
				} else {
					// Without a usable directory a temp file in the default temp location is
					// created, and the prefix gets extra characters from createTempFile, so the
					// name no longer matches the convention exactly.
					return File.createTempFile(fileName.toString(), EJ_FILE_EXTENSION);
				}
			} else {
				// ej file name could not be built per convention;
				// create a tmp file with a timestamp prefix and the EJ extension instead
				SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyHHmmss");
				Date currentDate = new Date(System.currentTimeMillis());
				String tmpFileName = formatter.format(currentDate);
				if (configuredEJFilesDirectory != null && configuredEJFilesDirectory.isDirectory()) {
					return File.createTempFile(tmpFileName, EJ_FILE_EXTENSION, configuredEJFilesDirectory);
				} else {
					return File.createTempFile(tmpFileName, EJ_FILE_EXTENSION);
				}
			}
		} catch (IOException e) {
			// IO failures from createTempFile also end in null rather than an exception.
			logger.error("buildEJFile(): EJ file could not be built due to IO error: %s", e.getMessage());
			return null;
		}
	}


	@Override
	protected final void verifyEJFile(File ejFile) throws JposException {
		// verify ejFile, compress and transfer if compressing mode is enabled
		final boolean compressedModeEnabled = queryCompressedMode();
		// The tool always writes into the compressed-files directory, whichever mode the printer
		// is in.
		int exitValue = callEJVERIFYTool(ejFile, configuredCompressedEJFilesDir);

		if (compressedModeEnabled) {
			// if the exitValue is a non-zero one, the further process makes no sense and must be aborted
			// because there's probably no compressed target file available for transferring
			if (0 != exitValue) {
				// abort the verification process
				throw new JposException(JposConst.JPOS_E_FAILURE, "EJVERIFY failed with exit code " + exitValue + ", "
						+ mapEJVERIFYErrorMsg(exitValue));
			} else {
				// the verification went fine and the compressed file is generated; pull now the data
				// from the compressed file and send them sector by sector to the printer
				transferCompressedEJFile(buildCompressedEJFile(ejFile, configuredCompressedEJFilesDir));
				// the transfer went through, now confirm that its done
				confirmEJFileTransfer(buildCheckEJFile(ejFile, configuredCompressedEJFilesDir));
			}
		} else {
			// uncompressed mode is selected, no transfer needed
			if (0 != exitValue) {
				// In uncompressed mode a failing tool exit code is only logged and the EOD
				// processing continues.
				logger.warn("EJVERIFY failed with exit code %d, %s", exitValue, mapEJVERIFYErrorMsg(exitValue));
			}
		}
	}


	int callEJVERIFYTool(File ejFile, File outputPath) throws JposException {
		final String cmdLine = buildEJVERIFYCmdLine(configuredEJVERIFYPath, ejFile, outputPath);
		logger.debug("EJVERIFY execution with cmdLine '%s'", cmdLine);
		Process ejVerfiy;
		try {
			// The working directory is the EJ file's folder; exec splits cmdLine on whitespace,
			// which is why the file name must hold no spaces.
			ejVerfiy = Runtime.getRuntime().exec(cmdLine, null, ejFile.getParentFile());
			InputStreamReader processOutputReader = new InputStreamReader(ejVerfiy.getInputStream());
			StringWriter processOutputBuffer = new StringWriter();
			// read the EJVERIFY tool output before closing streams
			try {
				int c;
				// Standard output is drained before waitFor so the child cannot block on a full
				// output pipe.
				while ((c = processOutputReader.read()) >= 0)    {
					processOutputBuffer.write(c);
				}
				logger.debug("EJVERIFY execution output: %s", processOutputBuffer.getBuffer().toString());
			} finally {
				// avoid leaving streams open
				try {
					processOutputBuffer.close();
					processOutputReader.close();
				} catch (IOException e) {
					logger.warn("callEJVERIFYTool(): WARNING: exception has been thrown and ignored on closing streams - %s", e.getMessage());
				}
			}
			ejVerfiy.waitFor();
		} catch (IOException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "EJVERIFY execution failed - " + e.getMessage());
		} catch (InterruptedException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "EJVERIFY execution has been interrupted - " + e.getMessage());
		}
		logger.debug("EJVERIFY return value: %d, %s", ejVerfiy.exitValue(), mapEJVERIFYErrorMsg(ejVerfiy.exitValue()));
		// Return values follow mapEJVERIFYErrorMsg: 0 means success, 1 to 9 are tool errors.
		return ejVerfiy.exitValue();
	}


	private void transferCompressedEJFile(File compressedEJFile) throws JposException {
		FileInputStream in = null;
		try {
			if (!compressedEJFile.exists() || !compressedEJFile.isFile()) {
				throw new JposException(JposConst.JPOS_E_FAILURE,
						"EJ verfication failed: compressed EJ file " + compressedEJFile + " does not exist");
			}

			logger.debug("transferCompressedEJFile(): compressed EJ file " + compressedEJFile + " will be transferred");
			in = new FileInputStream(compressedEJFile);
			final FileChannel channel = in.getChannel();
			// One printer sector is 512 bytes, so the buffer is sized to read exactly one sector
			// per pass.
			final ByteBuffer byteBuffer = ByteBuffer.allocate(512);
			// Writing resumes at the sector the printer reports, so a transfer left off earlier
			// continues where the printer stopped rather than at the file start.
			int cfFileWriteSector = queryCFFileWriteSector();
			logger.debug("transferCompressedEJFile(): queried actual CF file write sector is %d", cfFileWriteSector);
			int readBytes;
			do {
				int retryCount = 0;
				do {
					byteBuffer.clear();
					// The file is written sector by sector with 512 bytes for each sector;
					// always read the host file at the sector the printer reports as its current write sector.
					final long hostEJFileOffset = cfFileWriteSector * 512;
					// At or beyond end of file read returns -1, the flipped buffer is empty, an
					// empty sector is written and the outer loop ends.
					readBytes = channel.read(byteBuffer, hostEJFileOffset);
					logger.debug("transferCompressedEJFile(): " + readBytes + " bytes read from the compressed EJ host file at file offset " + hostEJFileOffset);
					byteBuffer.flip();
					// A full sector becomes 1024 hex characters for the write command.
					String compressedHostEJFileSectorContent = convertToHexAscii(byteBuffer);
					writeCompressedEJFileSector(compressedHostEJFileSectorContent, cfFileWriteSector);
					logger.debug("transferCompressedEJFile(): %d bytes of compressed EJ host file data has been written to CF file sector %d",
							compressedHostEJFileSectorContent.length(), cfFileWriteSector);
					logger.debug("transferCompressedEJFile(): written EJ sector data: %s", compressedHostEJFileSectorContent);
					final int oldCFFileWriteSector = cfFileWriteSector;
					cfFileWriteSector = queryCFFileWriteSector();
					// A full sector that did not move the printer's write sector is written again;
					// a partial sector ends the loop whatever the printer reports.
					if (oldCFFileWriteSector == cfFileWriteSector && readBytes == 512) {
						// write went wrong, same unchanged CF card write sector, but there is still data to transfer
						logger.debug("transferCompressedEJFile(): unsusccessfull write attempt to the fiscal printer EJ file at sector %d - retry", cfFileWriteSector);
					} else {
						// exit the write retry loop if the write sector has moved on
						// or the byteBuffer was not filled completely (end of file reached)
						break;
					}
				} while (++retryCount < EJ_WRITEREAD_RETRY_COUNT);
				// The counter reaches the limit only when the inner loop ran out without a break,
				// that is three unchanged write sectors in a row.
				if (retryCount >= EJ_WRITEREAD_RETRY_COUNT) {
					throw new JposException(JposConst.JPOS_E_FAILURE, "EJ verfication failed: unsusccessfull write attempts to the fiscal "
							+ "printer EJ file at sector " + cfFileWriteSector + " - give up after several tries; printer dead locked");
				}
			} while (readBytes == 512);
		} catch (FileNotFoundException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"EJ verfication failed: compressed EJ file " + compressedEJFile + " does not exist - " + e.getMessage());
		} catch (IOException ioe) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"EJ verfication failed: access to compressed EJ file " + compressedEJFile + " failed - " + ioe.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.debug("transferCompressedEJFile(): close failed for file " + compressedEJFile + " - " + e.getMessage());
				}
			}
		}
	}


	/**
	 * Writes one sector of the compressed EJ file to the printer (EJ_WRITE_CF_DATA), with retries.
	 */
	private void writeCompressedEJFileSector(String writeSectorContent, int sectorNumber) throws JposException {
		// Up to three attempts; the third failure's exception is thrown to the caller unchanged.
		int tryCount = EJ_WRITEREAD_RETRY_COUNT;
		for (;;) {
			try {
				cmdProcessor.processSynchron(ejCmdCreator.createEJ_WRITE_CF_DATA(Integer.toString(sectorNumber), writeSectorContent));
				break;	//command succeeded, exit retry loop
			} catch (JposException e) {
				logger.debug("writeCompressedEJFileSector() failed at sector %d with %s - retry", sectorNumber, e.getMessage());
				if (--tryCount <= 0) {
					throw e;
				} else if (tryCount > 0) {
					continue;
				}
			}
		}
	}


	/**
	 * Queries the current CF file write sector (EJ_GET_CF_WRITE_SECTOR), with retries.
	 */
	private int queryCFFileWriteSector() throws JposException {
		// Every try counts, whether the answer lacks a parameter, holds a non-number, or the
		// command fails; after three the matching exception is thrown.
		int tryCount = EJ_WRITEREAD_RETRY_COUNT;
		do {
			try {
				final List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(ejCmdCreator.createEJ_GET_CF_WRITE_SECTOR());
				final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
						"queryWriteFileSector(): no ESCs answer received for EJ_GET_CF_WRITE_SECTOR");
				if (answer.hasParameters() && answer.parameterCount() >= 1) {
					// Returns the first parameter as the sector index; transferCompressedEJFile
					// multiplies it by 512 for the host file offset.
					return Integer.parseInt(answer.parameter(0));		//command succeeded, exit retry loop
				}
				tryCount--;
			} catch (NumberFormatException e) {
				logger.debug("queryCFFileWriteSector() failed - retry: %s", e.getMessage());
				if (--tryCount <= 0) {
					throw new JposException(JposConst.JPOS_E_FAILURE,
							"queryWriteFileSector(): wrong answer received for EJ_GET_CF_WRITE_SECTOR, sector number parameter is not a number: "
									+ e.getMessage());
				}
			} catch (JposException e) {
				logger.debug("queryCFFileWriteSector() failed - retry: %s", e.getMessage());
				if (--tryCount <= 0) {
					throw new JposException(JposConst.JPOS_E_FAILURE, "queryWriteFileSector(): EJ_GET_CF_WRITE_SECTOR failed: " + e.getMessage());
				}
			}
		} while (tryCount > 0);
		// Reached only when the last try got an answer without parameters.
		throw new JposException(JposConst.JPOS_E_FAILURE, "queryWriteFileSector(): wrong answer received for EJ_GET_CF_WRITE_SECTOR");
	}


	private String convertToHexAscii(ByteBuffer byteBuffer) {
		StringBuilder strBuf = new StringBuilder();
		// Reads from position to limit, so the caller must flip the buffer after filling it.
		while (byteBuffer.position() < byteBuffer.limit()) {
			byte entry = byteBuffer.get();
			// Each byte gives two uppercase hex digits: 0x3A yields "3A", 0x05 yields "05" because
			// the nibbles are converted separately.
			int high = (entry & 0xF0) >> 4;
			int low = entry & 0x0F;
			strBuf.append(Integer.toHexString(high).toUpperCase()).append(Integer.toHexString(low).toUpperCase());
		}
		// After the loop position equals limit, so flip resets position to 0 with the same limit
		// and leaves the data readable again.
		byteBuffer.flip();
		return strBuf.toString();
	}


	private void confirmEJFileTransfer(File ejCheckFile) throws JposException {
		try {
			if (!ejCheckFile.exists() || !ejCheckFile.isFile()) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "EJ verification failed: EJ check file " + ejCheckFile + " does not exist");
			}
			// The whole file is read into one array, whose length must fit an int.
			if (ejCheckFile.length() > Integer.MAX_VALUE) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "EJ verification failed: EJ check file " + ejCheckFile + " is too big (and therefore wrong)");
			}
			byte inputBuf[] = new byte[(int) ejCheckFile.length()];
			FileInputStream stream = new FileInputStream(ejCheckFile);
			int readBytes;
			try {
				// A single read must return the whole file; a short read is reported as a failure
				// below.
				readBytes = stream.read(inputBuf);
			} finally {
				stream.close();
			}
			if (readBytes != inputBuf.length) {
				throw new JposException(JposConst.JPOS_E_FAILURE, "confirmEJFileTransfer(): EJ check file read out failed; " + readBytes + " read but " + inputBuf.length + " expected");
			}
			logger.debug("confirmEJFileTransfer(): " + readBytes + " bytes read from EJ check file " + ejCheckFile);
			StringBuilder checkFileContent = new StringBuilder(readBytes);
			for (int i = 0; i < inputBuf.length; i++) {
				// Each byte maps to the char of the same value 0 to 255, so the command string
				// carries the file bytes unchanged.
				checkFileContent.append((char) (inputBuf[i] & 0xFF));
			}
			cmdProcessor.processSynchron(ejCmdCreator.createEJ_CONFIRM_EJMEM_DATA_TRANSFERRED(checkFileContent.toString()));
			// The status check runs only for logging; a confirmation the printer did not accept
			// produces a warning, not an exception.
			if (logger.isWarnEnabled()) {
				// check confirmation result and report a warning if there has been a problem
				final CFCardStatus cfCardStatus = new CFCardStatus(cmdProcessor.mfc().fiscalStatus().fiscalStatusByte2());
				if (cfCardStatus.ejMemDataPending()) {
					logger.warn("confirmEJFileTransfer(): EJ file transer confirmation failed");
				} else {
					logger.debug("confirmEJFileTransfer(): EJ file transer confirmation was successful");
				}
			}
		} catch (FileNotFoundException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "EJ verfication failed: EJ check file " + ejCheckFile + " does not exist");
		} catch (IOException ioe) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "EJ verfication failed: access to EJ check file " + ejCheckFile + " failed");
		}
	}


	static File buildCompressedEJFile(File ejFile, File outputDir) {
		// Example: "56780007.EJ" gives "56780007.EJC" in the output directory.
		final String compressedEJFileName = ejFile.getName() + "C";
		File compressedFile = new File(outputDir, compressedEJFileName);
		return compressedFile;
	}


	static File buildCheckEJFile(File ejFile, File outputDir) {
		final String OS = System.getProperty("os.name");
		// The check file name depends on the host OS: "56780007.EJ" becomes "56780007.CHK" on
		// Windows and "56780007.EJC.chk" elsewhere.
		if (OS.startsWith("Windows")) {
			// replaceFirst takes a regex, hence the escaped dot; only the first ".EJ" is replaced.
			final String chkFileName = ejFile.getName().replaceFirst("\\.EJ", ".CHK");
			File chkFile = new File(outputDir, chkFileName);
			return chkFile;
		} else {
			final String chkFileName = ejFile.getName() + "C.chk";
			File chkFile = new File(outputDir, chkFileName);
			return chkFile;
		}
	}


	boolean queryCompressedMode() throws JposException {
		try {
			final List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(ejCmdCreator.createEJ_GET_COMPRESSING_MODE());
			final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "queryCompressedMode(): no ESCs answer received for EJ_GET_COMPRESSING_MODE");
			if (answer.hasParameters() && answer.parameterCount() >= 1) {
				// Only "1" means compressing mode on; any other first parameter means off, while a
				// missing parameter throws below.
				return answer.parameter(0).equalsIgnoreCase("1");
			}
		} catch (JposException e) {
			// Command failures are rewrapped with the original kept as the cause.
			throw new JposException(JposConst.JPOS_E_FAILURE, "queryCompressedMode(): EJ_GET_COMPRESSING_MODE failed: " + e.getMessage(), e);
		}
		throw new JposException(JposConst.JPOS_E_FAILURE, "queryCompressedMode(): wrong answer received for EJ_GET_COMPRESSING_MODE");
	}


	/**
	 * @return a String pointing the specific error depending on exit code
	 */
	static String mapEJVERIFYErrorMsg(int exitValue) {
		// Example: exit value 7 yields "Compression error, execution stopped"; values outside 0 to
		// 9 echo the number.
		switch (exitValue) {
		case 0:
			return "Signature OK";
		case 1:
			return "Signature error";
		case 2:
			return "File structure error";
		case 3:
			return "I/O error, execution stopped";
		case 4:
			return "File not found, execution stopped";
		case 5:
			return "Command error, execution stopped";
		case 6:
			return "EJC file creation error, execution stopped";
		case 7:
			return "Compression error, execution stopped";
		case 8:
			return "EJD file creation error, execution stopped";
		case 9:
			return "Decompression error, execution stopped";
		default:
			return "Unknown EJVERIFY exit value: " + exitValue;
		}
	}


	static String buildEJVERIFYCmdLine(String ejVerifyPath, File ejFile, File outputDir) {
		// on Windows the tool is started via cmd.exe with the tool path and the EJ file path quoted
		final String OS = System.getProperty("os.name");
		StringBuilder cmdLine = new StringBuilder();
		// On Windows the whole command is wrapped in one extra pair of quotes, because cmd.exe
		// strips the outermost pair of a /c argument; the quotes around the tool path and file
		// path survive that.
		if (OS.startsWith("Windows")) {
			cmdLine.append("cmd.exe /c \"")
				.append("\"").append(ejVerifyPath).append("\"")
				.append(" -O").append(outputDir.getAbsolutePath()).append(File.separator).append(" ")
				.append("\"").append(ejFile.getAbsolutePath()).append("\"")
				.append("\"");
		} else {
			// Example: tool "WINEJVERIFY", output "/ej/out" and file "/ej/56780007.EJ" give
			// "WINEJVERIFY -O/ej/out/ /ej/56780007.EJ"; the output path ends in a separator and
			// follows -O directly.
			cmdLine.append(ejVerifyPath)
				.append(" -O").append(outputDir.getAbsolutePath()).append(File.separator).append(" ")
				.append(ejFile.getAbsolutePath());
		}
		return cmdLine.toString();
	}


	/**
	 * Escapes backslash and dollar so the text can be used literally as a regex replacement
	 * string; example "a$b\c" becomes "a\$b\\c". Strings without either char are returned as they
	 * are.
	 */
	public static String quoteReplacement(String s) {
		if ((s.indexOf('\\') == -1) && (s.indexOf('$') == -1)) {
			return s;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				sb.append('\\');sb.append('\\');
			} else if (c == '$') {
				sb.append('\\');sb.append('$');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}


	private static final FirmwareVersion FW030303 = new FirmwareVersion(3, 3, Country.Hungary);
	
	@Override
	protected String queryEJSectorContent(String eodNumber, int sectorNumber) {
		// Firmware newer than 3.3 uses the base read; older firmware is handled below with a check
		// of the returned offset.
		if (firmwareVersion().isYoungerThan(FW030303)) {
			// the super class EJ_GET_DATA implementation can be performed
			return super.queryEJSectorContent(eodNumber, sectorNumber);
		}
		
		// older firmware: EJ_GET_DATA with sector number, checking the returned sector offset
		String content = null;
		int tryCount = EJ_WRITEREAD_RETRY_COUNT;
		do {
			String errMsg;
			try {
				final List<MFC.Answer> answerList = cmdProcessor.processSynchron(ejCmdCreatorEJ210().createEJ_GET_DATA(eodNumber, Integer.toString(sectorNumber)));
				errMsg = "";
				final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "no ESCs answer received for EJ_GET_DATA");
				if (answer.hasParameters() && answer.parameterCount() >= 2) {
					// check if the wanted sector has been returned
					if (Integer.parseInt(answer.parameter(0)) == sectorNumber * 512) {
						// The second parameter is the sector content; an empty or shorter-than-512
						// value marks the end for readEJFile.
						return answer.parameter(1);		// return code, command succeeded
					} else {
						errMsg = "sectorNumber " + sectorNumber + " does not match the returned sector offset of " + answer.parameter(0);
					}
				} else {
					errMsg = "wrong ESCs answer";
				}
			} catch (NumberFormatException e) {
				errMsg = "number format exception for ESCs answer parameter: " + e.getMessage();
			} catch (JposException e) {
				errMsg = "EJ_GET_DATA failed: " + e.getMessage();
			}
			tryCount--;
			if (content == null) {
				logger.warn("readEJSectorContent(): error during EJ content read out: %s", errMsg);
			}
		} while (content == null && tryCount > 0);
		// Reached only when all three tries failed, and it yields null, which readEJFile turns
		// into an exception.
		return content;
	}

	@Override
	protected final String queryCurrentEODNumber() throws JposException {
		String[] eodRange = queryEODRange();
		// Index 1 is the current EOD, already reduced by one when no fiscal day is open.
		return eodRange[1];
	}
	
	final String[] queryEODRange() throws JposException {
		final List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(ejCmdCreatorEJ210().createEJ_GET_EOD_RANGE());
		final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "queryCurrentEODNumber(): no ESCs answer received for EJ_GET_EOD_RANGE");
		final String errMsg = "queryCurrentEODNumber(): wrong answer received for EJ_GET_EOD_RANGE";
		try {
			if (answer.hasParameters() && answer.parameterCount() >= 2) {
				int firstEOD = Integer.parseInt(answer.parameter(0));
				int currentEOD = Integer.parseInt(answer.parameter(1));
				// Example: range "1","15" with the day closed returns {"1","14"}, and with the day
				// open returns {"1","15"}.
				if (!cmdProcessor.mfc().fiscalStatus().dayOpened()) {
					currentEOD--;	// skip last closed day
				}
				return new String[] {
						Integer.toString(firstEOD),
						Integer.toString(currentEOD)};
			}
		} catch (NumberFormatException e) {
			// reported as wrong answer below
		}
		// Thrown both for too few parameters and for non-numeric ones.
		throw new JposException(JposConst.JPOS_E_FAILURE, errMsg);
	}


	///////////// EJ read out ON/OFF  /////////////

	@Override
	protected final void updateEJFile(File file) {
		if (ejReadOutOff) {
			logger.debug("EJ read out disabled - skip updateEJFile()");
		} else {
			super.updateEJFile(file);
		}
	}


	@Override
	protected void completeEJFile(File file) throws JposException {
		if (ejReadOutOff) {
			logger.debug("EJ read out disabled - skip completeEJFile()");
		} else {
			super.completeEJFile(file);
		}
	}


	@Override
	public void beginFiscalDay() {
		try {
			// EJ read out is only switched off if configured so and compression mode is not enabled
			final boolean comressionModeEnabled = queryCompressedMode();
			// Compressing mode keeps read out on whatever is configured, since verifyEJFile needs
			// the EJ file to produce and transfer the compressed data.
			ejReadOutOff =  (configuredEJReadOutOff && !comressionModeEnabled);
		} catch (JposException e) {
			logger.warn("beginFiscalDay(): - %s", e.getMessage());
			logger.warn("beginFiscalDay(): query compression mode failed, assum it is true");
			// When the mode cannot be queried read out is kept on, as if compression were enabled.
			ejReadOutOff = false;
		}
		logger.debug("beginFiscalDay(): EJ read out off property is set to %b", ejReadOutOff);
		// The flag is set before the base call so anything it does during begin of day already
		// sees the new value.
		super.beginFiscalDay();
	}


	void readEJFile(String eodNumber, File file) throws JposException {
		// the EOD is read sector by sector; a sector shorter than 512 characters marks the end
		OutputStream ejWriter = null;
		try {
			// Overwrites rather than appends, so reading the same EOD again rebuilds the file from
			// sector 0.
			ejWriter = new BufferedOutputStream(new FileOutputStream(file, false));	// no append on refresh
			int contentLength = 0;
			int currentSectorNumber = 0;
			// Example: sectors of 512, 512 and 100 characters write 1124 bytes from sectors 0 to
			// 2; a first sector of exactly 512 followed by an empty one also ends cleanly.
			do {
				String content = queryEJSectorContent(eodNumber, currentSectorNumber);
				if (content == null) {
					throw new JposException(JposConst.JPOS_E_FAILURE, "readEJFile(): EJ content read out failed for EOD " + eodNumber + " sector " + currentSectorNumber);
				}
				contentLength = content.length();
				if (content.length() > 0) {
					char[] contentChars = content.toCharArray();
					for (int i = 0; i < contentChars.length; i++) {
						// Only the low byte of each char is written, matching the one char per
						// byte content of the sector answers.
						ejWriter.write(contentChars[i] &0xFF);
					}
					logger.debug("readEJFile(): EOD " + eodNumber + " sector " + currentSectorNumber + " with " + content.length() + " bytes written to " + file);
				}
				currentSectorNumber++;
			} while (contentLength == 512);
		} catch (IOException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "readEJFile(): file IO exception during EJ read out");
		} finally {
			if (ejWriter != null) {
				try {
					ejWriter.close();
				} catch (IOException e) {
					logger.warn("EJ file '%s' could not be closed properly", file);
				}
			}
		}
	}
	

	boolean isEJMemEmpty() throws JposException {
		final List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(ejCmdCreatorEJ210().createEJ_GET_EOD_RANGE());
		final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "queryCurrentEODNumber(): no ESCs answer received for EJ_GET_EOD_RANGE");
		final String errMsg = "queryCurrentEODNumber(): wrong answer received for EJ_GET_EOD_RANGE";
		if (answer.hasParameters() && answer.parameterCount() >= 2) {
			// Compares the raw range strings, without the closed-day decrement queryEODRange
			// applies; equal first and last EOD count as empty.
			return answer.parameter(0).equalsIgnoreCase(answer.parameter(1));	// first and last read out EOD are the same
		} else {
			throw new JposException(JposConst.JPOS_E_FAILURE, errMsg);
		}
	}
	

	int queryCurrentTicketStatus() throws JposException {	
		// EJ_GET_NEXT_TICKET_SELECTION, ticket status is parameter 5
		int ticketStatus;
		try {
			List<MFC.Answer> resultList = cmdProcessor.processSynchronWithoutErrorCheck(ejCmdCreator.createEJ_GET_NEXT_TICKET_SELECTION());
			MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(resultList, "no answer for EJ_GET_TICKET_SELECTION");
			// At least five parameters are needed because the status is the fifth (index 4).
			if (answer.hasParameters() && answer.parameterCount() >= 5) {
				ticketStatus = Integer.parseInt(answer.parameter(4));
			} else {
				throw new JposException(JposConst.JPOS_E_FAILURE, "wrong answer received for EJ_GET_TICKET_SELECTION, wrong number of parameters or wrong answer");
			}
		} catch (NumberFormatException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "wrong answer received for EJ_GET_TICKET_SELECTION, ticket status (parameter 5) is not an integer");
		}
		return ticketStatus;
	}


	void setTicketSelectionCriteria() {
		try {
			// Uses the current EOD, which is the last closed one when no fiscal day is open.
			String eodNumber = queryCurrentEODNumber();
			cmdProcessor.processSynchronWithoutErrorCheck(ejCmdCreator.createEJ_SET_TICKET_SELECTION_CRITERIA("", eodNumber, "0", "99", "0", "", ""));
		} catch (JposException e) {
			// Failures are logged only; the caller cannot tell whether the criteria were set.
			logger.warn("setTicketSelectionCriteria(): WARNING - ticket selection creteria could not be set due to %s", e.getMessage());
		}
	}

}
