package com.pridefen.debug.gdbjtag.pne.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

import javax.xml.bind.DatatypeConverter;

public class AlgorithmParser {
	
	/**
	 * Sparse image keyed by absolute address. A later record for the same address replaces the
	 * earlier byte.
	 */
	private HashMap<Long, Byte> Memory = new HashMap<Long, Byte>();
	
	private Long baseAddress;
	
	private static final String runningAlgorithmHeader = "RUNNING_ALGORITHM";
	private boolean runningAlgorithm = false;
	
	public void parseSRecords(File f) {
		String line;
		String firstChar;
		int srecType, srecByteCount;
		Long srecAddress;
		byte[] srecData;
		boolean endOfFile = false;
		boolean baseAddressFound = false;
		
		// Any read or parse failure ends parsing without notice. Bytes stored before the failure
		// stay in Memory. The file is closed however parsing ends.
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			
			while(!endOfFile && ((line = br.readLine()) != null)) {
				if(line.length() == 0) {
					continue;
				}
				
				if(endOfFile) {
					break;
				}
				
				if(line.contains(runningAlgorithmHeader)) {
					runningAlgorithm = true;
				}
				
				firstChar = Character.toString(line.charAt(0));
				
				/*
				 * Convert second character to integer.
				 * If line doesn't start with "S" or "s" then set record type to invalid value (100)
				 */
				if(!firstChar.matches("S") && !firstChar.matches("s")) {
					// 100 matches no case below, so the line is skipped.
					srecType = 100;
				} else {
					srecType = Character.getNumericValue(line.charAt(1));
				}
				
				switch(srecType) {
				case 1:
					srecByteCount = Integer.parseInt(line.substring(2, 4), 16);
					
					srecAddress = Long.parseLong(line.substring(4, 8), 16);
					
					// The byte count covers address, data and checksum, and this end index drops
					// the checksum. Example: a count of 0x13 gives substring(8, 40), which is 16
					// data bytes.
					srecData = DatatypeConverter.parseHexBinary(line.substring(8, (srecByteCount * 2) + 2));
					break;
				case 2:
					srecByteCount = Integer.parseInt(line.substring(2, 4), 16);
					
					srecAddress = Long.parseLong(line.substring(4, 10), 16);
					
					srecData = DatatypeConverter.parseHexBinary(line.substring(10, (srecByteCount * 2) + 2));
					break;
				case 3:
					srecByteCount = Integer.parseInt(line.substring(2, 4), 16);
					
					srecAddress = Long.parseLong(line.substring(4, 12), 16);
					
					srecData = DatatypeConverter.parseHexBinary(line.substring(12, (srecByteCount * 2) + 2));
					break;
				// After an S7, S8 or S9 record, no further lines are read.
				case 7:
				case 8:
				case 9:
					endOfFile = true;
					continue;
				default:
					continue;
				}
				
				// The base is the address of the first data record in file order, not the lowest
				// address.
				if(!baseAddressFound) {
					baseAddressFound = true;
					baseAddress = srecAddress;
				}
				for(int i=0; i<srecData.length; i++) {
					Memory.put(srecAddress + i, srecData[i]);
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Needs a prior successful parse. A missing byte at any address read here unboxes null and
	 * throws NullPointerException. Values are little-endian: bytes 00 10 00 20 at base + 0x20 give
	 * 0x20001000.
	 */
	public byte[] getCommandTable() {
		
		/* The beginning of this section of code reads the address stored at [baseAddress + 0x20] */
		// The sum is taken as unsigned, so a pointer of 0x80000000 or above stays positive.
		Long numberCommandsLocation = 0xFFFFFFFFL & (
				(Memory.get(baseAddress + 0x20).byteValue() & 0xFF) +
				((Memory.get(baseAddress + 0x20 + 1).byteValue() & 0xFF) << 8) +
				((Memory.get(baseAddress + 0x20 + 2).byteValue() & 0xFF) << 16) +
				((Memory.get(baseAddress + 0x20 + 3).byteValue() & 0xFF) << 24));
		
		/* This section reads the number of commands from the obtained address */
		int numberCommands = (Memory.get(numberCommandsLocation).byteValue() & 0xFF) +
				((Memory.get(numberCommandsLocation + 1).byteValue() & 0xFF) << 8) +
				((Memory.get(numberCommandsLocation + 2).byteValue() & 0xFF) << 16) +
				((Memory.get(numberCommandsLocation + 3).byteValue() & 0xFF) << 24);
		
		/* The last step is reading in the command table itself */
		Long cmdTableBaseAddress = numberCommandsLocation + 4;
		// The count is in bytes, and the table starts right after the 4-byte count field.
		byte[] cmdTable = new byte[numberCommands];
		
		for(int i=0; i<numberCommands; i++) {
			cmdTable[i] = Memory.get(cmdTableBaseAddress + i).byteValue();
		}
		return cmdTable;
	}
	
	public boolean isRunningAlgorithm() {
		return runningAlgorithm;
	}
}
