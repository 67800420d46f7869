/*
 * Reads the live values of program variables from target memory over a separate GDB/MI connection
 * and writes them, formatted, into rows of a tree. doInitialize opens the connection and fills a
 * map from declared type names to CPEType entries; each entry holds a supported kind, a byte size
 * and, for enums, the enumerator values. queryTypeAndStore adds more entries by queuing ptype and
 * sizeof commands through the session's command control. updateValue looks up the type text shown
 * in a tree row, reads that many bytes at the row's address and decodes them as little-endian.
 * Resumed and suspended events toggle a flag that canRefresh reports.
 */
package com.pridefen.debug.gdbjtag.pne.RTVar;

import com.pridefen.debug.gdbjtag.pne.ConfigurationAttributes;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.GDBTypeParser;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.framework.BundleContext;

public class PErefreshService extends AbstractDsfService implements IPErefreshService {
	
	/**
	 * Kinds that updateValue can decode. Several kinds share one decoding branch, such as all
	 * signed 4-byte integer spellings.
	 */
	public enum TypeSupported {
		TYPE_CHAR,
		TYPE_SIGNED_CHAR,
		TYPE_UNSIGNED_CHAR,
		TYPE_SHORT,
		TYPE_SHORT_INT,
		TYPE_SIGNED_SHORT,
		TYPE_SIGNED_SHORT_INT,
		TYPE_UNSIGNED_SHORT,
		TYPE_UNSIGNED_SHORT_INT,
		TYPE_INT,
		TYPE_SIGNED,
		TYPE_SIGNED_INT,
		TYPE_UNSIGNED,
		TYPE_UNSIGNED_INT,
		TYPE_LONG,
		TYPE_LONG_INT,
		TYPE_SIGNED_LONG,
		TYPE_SIGNED_LONG_INT,
		TYPE_UNSIGNED_LONG,
		TYPE_LONG_LONG,
		TYPE_SIGNED_LONG_LONG,
		TYPE_UNSIGNED_LONG_LONG,
		TYPE_FLOAT,
		TYPE_DOUBLE,
		TYPE_LONGDOUBLE,
		TYPE_ENUM,
		TYPE_POINTER
	}
	
	/**
	 * Set to true by the resumed event and to false by the suspended event and by shutdown. It is
	 * only read through canRefresh.
	 */
	private boolean refreshValues = false;	//determines whether or not refresh is supported; it will be true when running

	/**
	 * Keys are type names exactly as declared, which is also the text updateValue reads from the
	 * type column. The map stays null until doInitialize succeeds.
	 */
	private Map<String, CPEType> actualTypes;
	private GdbMiConnection backEndConnection;
	
	/**
	 * Used only by storeType to pull the type name out of ptype text.
	 */
	private GDBTypeParser fGDBTypeParser = null;
    private GDBTypeParser getGDBTypeParser() {
        return fGDBTypeParser;
    }
    
    private static final Color BLUE_COLOR = new Color( null, 0, 0, 255 ); 
    private final ILaunchConfiguration fLaunchConfiguration;

	
	public Map<String,CPEType> getActualTypes(){
		return actualTypes;
	}
	
	// Constructor
	public PErefreshService( DsfSession session, ILaunchConfiguration lc ) {
        // Only keeps the launch configuration. The port is read from it later in doInitialize, and
        // the type map is not created until then.
        super( session );
    	fGDBTypeParser = new GDBTypeParser();
    	refreshValues = false;
    	fLaunchConfiguration = lc;

    }
	
	@Override
    protected BundleContext getBundleContext() {
        return GdbPlugin.getDefault().getBundle().getBundleContext();
    }

    /*
     *  (non-Javadoc)
     * @see org.eclipse.cdt.dsf.service.AbstractDsfService#initialize(org.eclipse.cdt.dsf.concurrent.RequestMonitor)
     */
    @Override
    public void initialize(final RequestMonitor requestMonitor) {
        // The base class initializes first. doInitialize runs only if that succeeds; a failure
        // reaches the caller's monitor through the parent monitor.
        super.initialize(
            new RequestMonitor(getExecutor(), requestMonitor) {
                @Override
                public void handleSuccess() {
                    doInitialize(requestMonitor);
                }
            });
        
        
    }
	
    private void doInitialize(RequestMonitor requestMonitor) {
		getSession().addServiceEventListener(this,  null);	//this will enable us to handle suspended and resumed events
		int port;
		try {
			// A missing attribute gives the default port, and so does a CoreException while
			// reading it.
			port = fLaunchConfiguration.getAttribute("com.pridefen.debug.gdbjtag.pne.gdbmiPortNumber", ConfigurationAttributes.ATTR_GDBMI_PORT_NUMBER_DEFAULT);
		} catch (CoreException e) {
			e.printStackTrace();
			port = ConfigurationAttributes.ATTR_GDBMI_PORT_NUMBER_DEFAULT;
		}
		backEndConnection = new GdbMiConnection(port);
		// On failure the request is cancelled and completed before register. The service is then
		// never registered and actualTypes stays null.
		boolean success = backEndConnection.init();
		if (!success) {
            getSession().removeServiceEventListener(this);
            requestMonitor.cancel();
            requestMonitor.done();
            return;
        }
		// Basic types are stored before register, so the map is already filled once other services
		// can find this one.
		// ptype replies store types on the session executor while updateValue reads on the UI thread.
		actualTypes = Collections.synchronizedMap(new HashMap<String,CPEType>());
		initBasicTypes();
		// The service is registered under the interface name with no properties, so it can be
		// looked up by that name.
		register(new String[] { IPErefreshService.class.getName() }, new Hashtable<String, String>());
        requestMonitor.done();
	}
	
	@Override
    public void shutdown(RequestMonitor requestMonitor) {
		// Refreshing is turned off and events are detached before the connection closes, so no
		// handler runs against a closed connection. The base shutdown runs last.
		refreshValues = false;
		getSession().removeServiceEventListener(this);
		backEndConnection.close();
		unregister();
		actualTypes.clear();
		super.shutdown(requestMonitor);
		
        
    }	
	
	/**
	 * Each name passes through storeType with itself as the ptype text, so the parsed type name
	 * picks the matching entry. The kind and size come from storeType's table, not from the
	 * target.
	 */
	private void initBasicTypes(){
		storeType("char", "char");
		storeType("signed char", "signed char");
		storeType("unsigned char", "unsigned char");
		
		storeType("int", "int");
		storeType("signed", "signed");
		storeType("signed int", "signed int");
		storeType("unsigned", "unsigned");
		storeType("unsigned int", "unsigned int");
		
		storeType("long", "long");
		storeType("unsigned long", "unsigned long");
		storeType("long int", "long int");
		storeType("signed long", "signed long");
		storeType("signed long int", "signed long int");
		
		storeType("float", "float");
		storeType("double", "double");
		storeType("long double", "long double");
		
		storeType("long long", "long long");
		storeType("unsigned long long", "unsigned long long");
		storeType("signed long long", "signed long long");
		
		storeType("short", "short");
		storeType("short int", "short int");
		storeType("signed short", "signed short");
		storeType("signed short int", "signed short int");
		storeType("unsigned short", "unsigned short");
		storeType("unsigned short int", "unsigned short int");
	}
	
	
	/**
	 * Copies the value of each MemoryByte in order. An empty input gives an empty array.
	 */
	private byte[] memoryBytesToByteArray(MemoryByte[] memoryByteArray){
		byte[] byteArray = new byte[memoryByteArray.length];
		for (int index = 0; index < memoryByteArray.length; index++){
			byteArray[index] = memoryByteArray[index].getValue();
		}
		return byteArray;
	}
	
	/**
	 * The row needs a known type and a non-empty address. Without them, or when the memory read
	 * returns null, the row is left unchanged. The number of bytes read is the size stored for the
	 * type. The ByteBuffer reads below need at least as many bytes as they consume, otherwise they
	 * throw BufferUnderflowException.
	 */
	public void updateValue(int valueColumnInt, int addressColumnInt,
			int typeColumnInt, TreeItem item) {
		String value = "";
		String declaredType = item.getText(typeColumnInt);
		if (declaredType.isEmpty()){
			return;
		}
		// Only types already stored by initBasicTypes or queryTypeAndStore are decoded. Any other
		// type is skipped without a query.
		CPEType tempType = getActualTypes().get(declaredType);
		if (tempType == null){
			return;
		}
		String size = tempType.getSize();
		String address = item.getText(addressColumnInt);
		TypeSupported type = tempType.getTypeSupported();
		if (address.isEmpty() || size.isEmpty()){
			return;
		}			
		// Long.decode and Integer.decode accept decimal and 0x-prefixed hex. Other text throws
		// NumberFormatException.
		MemoryByte[] memBytes = backEndConnection.getMemory( Long.decode(address), Integer.decode(size));
		if (memBytes==null){
			return;
		}
		switch (type){
		case TYPE_CHAR:
		case TYPE_SIGNED_CHAR:
			//Bytes
			byte byteValue = memBytes[0].getValue();
			value = String.valueOf(byteValue);
			break;
		case TYPE_UNSIGNED_CHAR:
			//2 bytes
			byte[] ucBytes = new byte[2];
			// The byte goes into the low half of a little-endian short with a zero high byte, so
			// 0xFF prints as 255 rather than -1.
			ucBytes[0] = memBytes[0].getValue();
			ucBytes[1] = 0;
			short shortValue = ByteBuffer.wrap(ucBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
			value = String.valueOf(shortValue);
			break;	
		case TYPE_SHORT:
		case TYPE_SHORT_INT:
		case TYPE_SIGNED_SHORT:
		case TYPE_SIGNED_SHORT_INT:
			//2 bytes
			short sValue = ByteBuffer.wrap(memoryBytesToByteArray(memBytes)).order(ByteOrder.LITTLE_ENDIAN).getShort();
			value = String.valueOf(sValue);
			break;
		case TYPE_UNSIGNED_SHORT:
		case TYPE_UNSIGNED_SHORT_INT:
			//4 bytes
			byte[] usBytes = new byte[4];
			// The upper two bytes are zeroed so the value is never sign-extended. For example,
			// 0xFF 0xFF becomes FF FF 00 00, which is the int 65535.
			usBytes[0] = memBytes[0].getValue();
			usBytes[1] = memBytes[1].getValue();
			usBytes[2] = 0;
			usBytes[3] = 0;
			int intValue = ByteBuffer.wrap(usBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
			value = String.valueOf(intValue);
			break;	
		case TYPE_INT:
		case TYPE_SIGNED:
		case TYPE_SIGNED_INT:
		case TYPE_LONG:
		case TYPE_LONG_INT:
		case TYPE_SIGNED_LONG:
		case TYPE_SIGNED_LONG_INT:
			//4 bytes
			int iValue = ByteBuffer.wrap(memoryBytesToByteArray(memBytes)).order(ByteOrder.LITTLE_ENDIAN).getInt();
			value = String.valueOf(iValue);
			break;
		case TYPE_UNSIGNED:
		case TYPE_UNSIGNED_INT:
		case TYPE_UNSIGNED_LONG:
			//8 bytes
			byte[] uiBytes = new byte[8];
			// As with unsigned short, the value is widened to a long with zero upper bytes. For
			// example, 0xFF four times gives 4294967295.
			uiBytes[0] = memBytes[0].getValue();
			uiBytes[1] = memBytes[1].getValue();
			uiBytes[2] = memBytes[2].getValue();
			uiBytes[3] = memBytes[3].getValue();
			uiBytes[4] = 0;
			uiBytes[5] = 0;
			uiBytes[6] = 0;
			uiBytes[7] = 0;
			long longValue = ByteBuffer.wrap(uiBytes).order(ByteOrder.LITTLE_ENDIAN).getLong();
			value = String.valueOf(longValue);
			break;
		case TYPE_LONG_LONG:
		case TYPE_SIGNED_LONG_LONG:
			//8 bytes
			long lValue = ByteBuffer.wrap(memoryBytesToByteArray(memBytes)).order(ByteOrder.LITTLE_ENDIAN).getLong();
			value = String.valueOf(lValue);
			break;
		case TYPE_UNSIGNED_LONG_LONG:
			//16 bytes
			byte[] ullBytes = new byte[16];
			// The bytes are reversed into the low half of a big-endian array, and the BigInteger
			// is built with signum 1, so the value is never negative. For example, eight 0xFF
			// bytes give 18446744073709551615.
			ullBytes[8] = memBytes[7].getValue();
			ullBytes[9] = memBytes[6].getValue();
			ullBytes[10] = memBytes[5].getValue();
			ullBytes[11] = memBytes[4].getValue();
			ullBytes[12] = memBytes[3].getValue();
			ullBytes[13] = memBytes[2].getValue();
			ullBytes[14] = memBytes[1].getValue();
			ullBytes[15] = memBytes[0].getValue();
			BigInteger bigIntegerValue = new BigInteger(1,ullBytes);
			value = bigIntegerValue.toString();
			break;
		case TYPE_FLOAT:
			//4 bytes, IEEE-754 32 bit
			float fValue = ByteBuffer.wrap(memoryBytesToByteArray(memBytes)).order(ByteOrder.LITTLE_ENDIAN).getFloat();
			value = Float.toString(fValue);
			break;
		case TYPE_DOUBLE:
		case TYPE_LONGDOUBLE:
			//8 bytes, IEEE 754 64-bit
			double dValue = ByteBuffer.wrap(memoryBytesToByteArray(memBytes)).order(ByteOrder.LITTLE_ENDIAN).getDouble();
			value = Double.toString(dValue);
			break;
		case TYPE_ENUM:
			int eValue = 0;
			Map<String,Integer> enumMap = tempType.getEnumerations();
			// The stored size picks how wide the signed read is. For any size other than 1, 2 or
			// 4, eValue stays 0.
			switch (Integer.valueOf(size.trim())){
			case 1:
				//1 byte
				eValue = ByteBuffer.wrap(memoryBytesToByteArray(memBytes)).order(ByteOrder.LITTLE_ENDIAN).get();
				break;
			case 2:
				//2 bytes
				eValue = ByteBuffer.wrap(memoryBytesToByteArray(memBytes)).order(ByteOrder.LITTLE_ENDIAN).getShort();
				break;
			case 4:
				//4 bytes
				eValue = ByteBuffer.wrap(memoryBytesToByteArray(memBytes)).order(ByteOrder.LITTLE_ENDIAN).getInt();
				break;
			}
			
			// A matching value prints the enumerator's name; otherwise the number prints. When
			// several names share a value, the one printed depends on HashMap iteration order.
			if (enumMap.containsValue(eValue)){
				for (Map.Entry<String,Integer> entry : enumMap.entrySet()){
					if (eValue == entry.getValue().intValue()){
						value = entry.getKey();
						break;
					}
				}					
			}
			else{
				value = String.valueOf(eValue);
			}			
			break;
		case TYPE_POINTER:
			long pValue = 0;
			ByteBuffer tempBuffer = ByteBuffer.wrap(memoryBytesToByteArray(memBytes)).order(ByteOrder.LITTLE_ENDIAN);
			//addresses are unsigned, so the narrower reads are not sign-extended
			switch (Integer.valueOf(size.trim())){
			case 1:
				// Each read is masked to its width. For example, bytes 00 00 00 80 read as the int
				// -2147483648 and print as 0x80000000. A size of 8 is shown as read, and any other
				// size prints 0x0.
				pValue = tempBuffer.get() & 0xFFL;
				break;
			case 2:
				pValue = tempBuffer.getShort() & 0xFFFFL;
				break;
			case 4:
				pValue = tempBuffer.getInt() & 0xFFFFFFFFL;
				break;
			case 8:
				pValue = tempBuffer.getLong();
				break;				
			}
			value = "0x" + Long.toHexString(pValue);
			break;
		default:
			value = "";
			break;
		}
		// The value column is rewritten and colored blue even when value is empty, as it is in the
		// default case.
		item.setText(valueColumnInt, value);
		item.setForeground(valueColumnInt, BLUE_COLOR);
	}
	

	/**
	 * An empty sizeof reply keeps the size storeType set. A type that storeType did not store
	 * gets no size.
	 */
	private void storeSize(String declaredType, String sizeOfString){			//stores the size of an already known type
		// The reply text is stored unchanged. updateValue later passes it to Integer.decode, and
		// the enum and pointer branches pass it to Integer.valueOf.
		if (!sizeOfString.isEmpty()){
			CPEType currentType = getActualTypes().get(declaredType);
			if (currentType != null){
				currentType.setSize(sizeOfString);
			}
		}
	}
	
	private void storeType(String declaredType, String ptypeString){		//stores types into the type map
		
		// Only the parsed type name is compared below. The raw ptypeString is used again only to
		// pull out enum members.
		GDBTypeParser.GDBType gdbType = getGDBTypeParser().parse(ptypeString);					//This will use the CDT Parser to parse the string
		String tempString = gdbType.getTypeName();
		tempString = tempString.trim();
	
		// Every check below is an independent if, not an else-if. When more than one matches, the
		// last put wins; for example, the pointer check at the end replaces an earlier entry for
		// any declared type containing '*'.
		if (tempString.equals("char")){												//First check if the type is a char
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_CHAR, "char", "1", null));	//next put the data to the hash map
		}
		if (tempString.equals("signed char")){												//First check if the type is a char
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_SIGNED_CHAR, "signed char", "1", null));	//next put the data to the hash map
		}
		if (tempString.equals("unsigned char")){												//First check if the type is a char
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_UNSIGNED_CHAR, "unsigned char", "1", null));	//next put the data to the hash map
		}
		if (tempString.equals("short")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_SHORT, "short", "2", null));
		}
		if (tempString.equals("short int")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_SHORT_INT, "short int", "2", null));
		}
		if (tempString.equals("signed short")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_SIGNED_SHORT, "signed short", "2", null));
		}
		if (tempString.equals("signed short int")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_SIGNED_SHORT_INT, "signed short int", "2", null));
		}
		if (tempString.equals("unsigned short")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_UNSIGNED_SHORT, "unsigned short", "2", null));
		}
		if (tempString.equals("unsigned short int")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_UNSIGNED_SHORT_INT, "unsigned short int", "2", null));
		}
		if (tempString.equals("int")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_INT, "int", "4", null));
		}
		if (tempString.equals("signed")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_SIGNED, "signed", "4", null));
		}
		if (tempString.equals("signed int")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_SIGNED_INT, "signed int", "4", null));
		}
		if (tempString.equals("long")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_LONG, "long", "4", null));
		}
		if (tempString.equals("long int")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_LONG_INT, "long int", "4", null));
		}
		if (tempString.equals("signed long")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_SIGNED_LONG, "signed long", "4", null));
		}
		if (tempString.equals("unsigned")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_UNSIGNED, "unsigned", "4", null));
		}
		if (tempString.equals("unsigned int")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_UNSIGNED_INT, "unsigned int", "4", null));
		}
		if (tempString.equals("unsigned long")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_UNSIGNED_LONG, "unsigned long", "4", null));
		}
		if (tempString.equals("signed long int")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_SIGNED_LONG_INT, "signed long int", "4", null));
		}
		if (tempString.equals("long long")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_LONG_LONG, "long long", "8", null));
		}
		if (tempString.equals("unsigned long long")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_UNSIGNED_LONG_LONG, "unsigned long long", "8", null));
		}
		if (tempString.equals("signed long long")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_SIGNED_LONG_LONG, "signed long long", "8", null));
		}
		if (tempString.equals("float")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_FLOAT, "float", "4", null));
		}
		if (tempString.equals("double")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_DOUBLE, "double", "8", null));
		}
		if (tempString.equals("long double")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_LONGDOUBLE, "long double", "8", null));
		}	
		// The enumerators are the text between the first '{' and the first '}' of the ptype text,
		// so both braces must be present. An entry without '=' takes the previous value plus one,
		// starting from -1. For example, "{A, B = 5, C}" gives A=0, B=5, C=6. The stored size is 1
		// until a sizeof reply replaces it.
		if (tempString.contains("enum")){
			int startIndex = ptypeString.indexOf("{");
			startIndex++;
			int endIndex = ptypeString.indexOf("}");
			String enumerations = ptypeString.substring(startIndex, endIndex);
			String delims = "[,]";
			String[] tokens = enumerations.split(delims);
			Map<String, Integer> tempMap = new HashMap<String,Integer>();
			delims = "[=]";
			int previousEnumeratorValue = -1;
			for (int i = 0; i < tokens.length; i++){	//loop through string split by commas to get enumeration names and values
				if (tokens[i].contains("=")){
					String[] stringValue = tokens[i].split(delims);
					tempMap.put(stringValue[0].trim(), Integer.valueOf(stringValue[1].trim()));
					previousEnumeratorValue = Integer.valueOf(stringValue[1].trim());
				}
				else{
					previousEnumeratorValue++;
					tempMap.put(tokens[i].trim(), previousEnumeratorValue);
				}
			}
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_ENUM, "enum", "1", tempMap));
		}
		// This check tests the declared name, not the parsed one. The size 4 holds until storeSize
		// replaces it with the sizeof reply.
		if (declaredType.contains("*")){
			getActualTypes().put(declaredType, new CPEType(TypeSupported.TYPE_POINTER, declaredType, "4", null));
		}
	}
	
	
	public void queryTypeAndStore(IDMContext dmc, String declaredType){
		// Nothing is queried for an inactive session.
		DsfSession session = DsfSession.getSession(dmc.getSessionId());
		if (session.isActive()){
			final DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(),session.getId());
			final IMICommandControl connectionService = tracker.getService(IMICommandControl.class);
			// The tracker is disposed right away; only the service reference it returned is kept.
			tracker.dispose();
			
			// A type already in the map is never queried again. Repeated calls for the same type
			// before the ptype reply arrives each queue their own commands.
			CPEType tempType = getActualTypes().get(declaredType); //search the symbol type map to see if exists
			if (tempType == null){																//if it doesn't yet exist
				// The handler runs on the session executor. A failed ptype leaves the type
				// unknown, so updateValue keeps skipping it.
				DataRequestMonitor<CLIPtypeInfo> rm = new DataRequestMonitor<CLIPtypeInfo>(session.getExecutor(), null){		//get the type description via ptype
					@Override
					protected void handleCompleted(){
						if (isSuccess()){
							CLIPtypeInfo ptypeInfo = getData();
							String resultString = ptypeInfo.getResultString();
							storeType(declaredType, resultString);
							
						}				
					}
				};
				// ptype is queued before sizeof because storeSize only updates a type that is
				// already in the map. A size that arrives before its type is dropped.
				connectionService.queueCommand(new CLIPtype(dmc, declaredType), rm);
				DataRequestMonitor<CLISizeOfInfo> sizeRm = new DataRequestMonitor<CLISizeOfInfo>(session.getExecutor(), null){
					@Override
					protected void handleCompleted(){
						if (isSuccess()){
							CLISizeOfInfo sizeInfo = getData();
							String resultString = sizeInfo.getResultString();
							storeSize(declaredType, resultString);
						}				
					}
				};
				connectionService.queueCommand(new CLISizeOf(dmc, declaredType), sizeRm);
			}
		}
	}
	

	/**
	 * True only between a resumed event and the next suspended event or shutdown.
	 */
	public boolean canRefresh(){
		return refreshValues;
	}
	
	@DsfServiceEventHandler 
	public void eventDispatched(IRunControl.IResumedDMEvent e){
		refreshValues = true;		//we can refresh the values now, since the program is running
	}
	@DsfServiceEventHandler 
	public void eventDispatched(IRunControl.ISuspendedDMEvent e){
		refreshValues = false;		//the program is halted, so stop refreshing the values
	}
	
}
