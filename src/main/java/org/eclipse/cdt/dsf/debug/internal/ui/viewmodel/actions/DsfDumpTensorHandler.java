/*
 * Dumps the selected vx_tensor_t variables from a DSF debug session into a text file. execute
 * keeps only selection entries whose type name is vx_tensor_t. For each one, dumpTensor finds its
 * members by name through getMember, which runs blocking DSF queries through an IExpressions
 * service tracker. It reads the quantization fields, dims and physical address, fetches the raw
 * bytes from target memory and formats every element with unitOutput. The per-tensor decoding
 * state is held in instance fields that dumpTensor sets before unitOutput reads them. The text
 * gathered for all tensors is written once by writeToFile into a folder under the mapped project's
 * location.
 */
package org.eclipse.cdt.dsf.debug.internal.ui.viewmodel.actions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.ThreadSafe;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMContext;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.SyncVariableDataAccess;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.VariableVMNode.VariableExpressionVMC;
import org.eclipse.cdt.dsf.internal.ui.DsfUIPlugin;
import org.eclipse.cdt.dsf.mi.service.MIStack;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;

/*
 * Dumps the contents of the selected vx_tensor_t variables into a text file,
 * converting quantized and half precision elements to float values.
 */
@SuppressWarnings("restriction")
public class DsfDumpTensorHandler extends AbstractHandler {
	/**
	 * Elements printed per row in the nested layout. dumpTensor reloads it and display_mode from
	 * preferences at the start of every dump, so these initial values only matter before the first
	 * dump.
	 */
	private int column_size = 4;
	private String display_mode = "Exponential";
	/**
	 * Raw bytes of the tensor being dumped, plus its fixed point position, zero point, scale and
	 * type. unitOutput reads all of these. dumpTensor only assigns a member when it is found, so a
	 * tensor without a member keeps the value left by the previous tensor in the same or an
	 * earlier dump.
	 */
	private MemoryByte[] bytes = null;
	private int fpp = -1;
	private int zp = -1;
	private float scale = 0;
	private DATA_TYPE dType = null;
	
	/**
	 * Cached tracker for the IExpressions service. getExpressionsService creates it on demand, and
	 * releaseService closes and clears it.
	 */
	@ThreadSafe
    private ServiceTracker fServiceTracker = null;
    
    /**
     * Builds the tracker only when none is cached, using the filter for the session passed at that
     * moment. Later calls return the cached tracker's service whatever session they pass, until
     * releaseService clears it. Returns null when the filter does not parse. It is synchronized
     * because the DSF executor and the UI thread can both reach it.
     */
    @ThreadSafe
    synchronized private IExpressions getExpressionsService(DsfSession session) {
        if (fServiceTracker == null) {
            try {
                fServiceTracker = new ServiceTracker(
                    DsfUIPlugin.getBundleContext(),
                    DsfUIPlugin.getBundleContext().createFilter(getServiceFilter(session)),
                    null);
                fServiceTracker.open();
            } catch(InvalidSyntaxException e) {
                return null;
            }
        }
        return (IExpressions)fServiceTracker.getService();
    }
    
    /**
     * Produces an OSGi LDAP filter that matches IExpressions services registered for one session.
     * The result looks like (&(OBJECTCLASS=...IExpressions)(...session_id=<id>)), where the id
     * comes from the session.
     */
    private String getServiceFilter(DsfSession session) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("(&");
        buffer.append("(OBJECTCLASS=" + IExpressions.class.getName() + ")");
        buffer.append("(org.eclipse.cdt.dsf.service.IService.session_id=" + session.getId() + ")");
        buffer.append(')');
        
        return buffer.toString();
    }

    /**
     * Closes the tracker and nulls the field, so the next getExpressionsService call opens a fresh
     * one. Calling it when nothing is cached does nothing.
     */
    @ThreadSafe
    synchronized private void releaseService() {
        if (fServiceTracker != null) {
            fServiceTracker.close();
            fServiceTracker = null;
        }
    }
    
    /**
     * Releases the service tracker when the handler is disposed, so no OSGi tracking stays open.
     */
    @Override
    public void dispose() {
    	releaseService();
    }
    
	/**
	 * Collects the selected variables whose type name is exactly vx_tensor_t and dumps them
	 * together. Each entry's type is read synchronously through its own session, and entries whose
	 * session is gone are skipped. The handler always returns null. A selection with no tensors
	 * leaves dumpdata empty, so nothing gets written.
	 */
	public Object execute(ExecutionEvent event) {
		
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (selection instanceof IStructuredSelection) {
			final List<VariableExpressionVMC> vmcs = new ArrayList<VariableExpressionVMC>();
			for (Object obj : (IStructuredSelection)selection) {
				if (obj instanceof VariableExpressionVMC) {
                	IDMContext dmc = ((VariableExpressionVMC)obj).getDMContext();
                	DsfSession session = DsfSession.getSession(dmc.getSessionId());
                	if (session != null) {
                        SyncVariableDataAccess access = new SyncVariableDataAccess(session);
                        // Only the declared type name is compared, so a typedef or pointer with
                        // another name does not match.
                        if("vx_tensor_t".equals(access.readVariable(dmc).getTypeName()))
                        	vmcs.add((VariableExpressionVMC)obj);
                    }
                }
			}
			dumpTensor(vmcs.toArray(new VariableExpressionVMC[vmcs.size()]));
		}
		
		return null;
	}
	
	/**
	 * Gathers the text for every tensor into one buffer and writes a single file at the end. For
	 * each tensor it reads the scalar members (scale, zeroPoint, fixedPointPos, dataFormat,
	 * quantFormat, dimCount), then the dims, then the buffer address in physicals.0. It then reads
	 * elementSize × product(dims) bytes and formats them. A tensor whose bytes come back null is
	 * skipped.
	 */
	private void dumpTensor(VariableExpressionVMC[] vmcs) {
		StringBuffer dumpdata = new StringBuffer();
		String threadID = "";
		// Preferences are stored as strings, so the column count is parsed here. The default 4
		// applies when the key is absent.
		column_size = Integer.parseInt(Platform.getPreferencesService().getString("org.eclipse.cdt.dsf.ui", "ColumnsNumber", "4", null));
		display_mode = Platform.getPreferencesService().getString("org.eclipse.cdt.dsf.ui", "DataFormat", "Exponential", null);
		for (VariableExpressionVMC vmc: vmcs) {
			IExpressionDMContext parent = DMContexts.getAncestorOfType(vmc.getDMContext(), IExpressionDMContext.class);
			if (parent != null) {
				
				DsfSession session = DsfSession.getSession(vmc.getDMContext().getSessionId());
				if (session != null) {

					SyncVariableDataAccess access = new SyncVariableDataAccess(session);
					String dtypeExp = "";
					
					// Each member lookup is a recursive search of the tensor's expression tree, so
					// every getMember call issues blocking queries on the session executor.
					IExpressionDMContext scaledmc = getMember(parent, "scale");
					if(scaledmc != null) 
					{
						access.getExpressionDMC(scaledmc);
						scale = Float.parseFloat(access.getFormattedValue(scaledmc, "DECIMAL.Format"));
					}
					
					
					IExpressionDMContext zpdmc = getMember(parent, "zeroPoint");
					if(zpdmc != null) {
						access.getExpressionDMC(zpdmc);
						zp = Integer.parseInt(access.getFormattedValue(zpdmc, "DECIMAL.Format"));
					}
					IExpressionDMContext fppdmc = getMember(parent, "fixedPointPos");
					if(fppdmc != null) {
						access.getExpressionDMC(fppdmc);
						fpp = Integer.parseInt(access.getFormattedValue(fppdmc, "DECIMAL.Format"));
					}
					IExpressionDMContext dmc_format = getMember(parent, "dataFormat");
					if (dmc_format != null) {
						
						access.getExpressionDMC(dmc_format);
						
						// The data format is read in hex and parsed with radix 16 after removing
						// the 0x prefix. For example, 0x0f gives 15, which DATA_TYPE compares
						// against its type constants.
						int dType_val = Integer.parseInt(
								access.getFormattedValue(dmc_format, "HEX.Format")
								.replaceFirst("0x", ""), 16);
						
						dType = new DATA_TYPE(dType_val);
						dtypeExp = dType.getType();
					} 
					
					IExpressionDMContext dmc_quantformat = getMember(parent, "quantFormat");
					if (dmc_quantformat != null) {
						
						access.getExpressionDMC(dmc_quantformat);
						
						String quant_val = access.getFormattedValue(dmc_quantformat, "DECIMAL.Format");	
						// The quantization mode is attached to the DATA_TYPE just built. setQuant
						// ignores values other than the two it knows, which leaves quant at 0.
						if(dType != null) 
							dType.setQuant(Integer.parseInt(quant_val));
					}
					
					int dimsCount = 0;
					IExpressionDMContext dmc_dimCount = getMember(parent, "dimCount");
					if (dmc_dimCount != null) {
						
						access.getExpressionDMC(dmc_dimCount);
						
						String dim_cnt =
								access.getFormattedValue(dmc_dimCount, "DECIMAL.Format");
						
						dimsCount = Integer.parseInt(dim_cnt);
					}
					
					// dims starts as all ones, so unused trailing dimensions have extent 1 in the
					// six nested output loops. For example, dims 4 and 3 give shape={4, 3},
					// elementCount 12 and dims {4,3,1,1,1,1}.
					String shape = "shape={";
					int elementCount = 1;
					int[] dims = {1,1,1,1,1,1};
					// Dimension entries are looked up as members whose expression ends with
					// dims.N, with N running from 0 to dimCount - 1.
					for (int count = 0; count < dimsCount; count++) {
						IExpressionDMContext dmc_dim = getMember(parent, "dims." + count);
						if (dmc_dim != null) {
							
							access.getExpressionDMC(dmc_dim);
							
							String dim_size = access.getFormattedValue(dmc_dim, "DECIMAL.Format");
							dims[count] =Integer.parseInt(dim_size);
							
							shape = shape + dims[count];
							
							if(count == dimsCount - 1) shape = shape + "}";
							else  shape = shape + ", ";
							
							elementCount = elementCount * dims[count];
						}			
					}
					
					IExpressionDMContext dmc_phy = getMember(parent, "physicals.0");
					
					if (dmc_phy != null) {
						
						access.getExpressionDMC(dmc_phy);
						
						String physicalAddr = 
								access.getFormattedValue(dmc_phy, "HEX.Format").replaceFirst("0x", "");
						// The physical address arrives as a hex string. It is parsed as an
						// unsigned BigInteger so addresses above the long range still fit.
						BigInteger tensor_address = new BigInteger(physicalAddr , 16);
						
						
						// The byte count is element size times element count. For example, a
						// FLOAT16 tensor of shape {4, 3} needs 2 × 12 = 24 bytes.
						int tensor_length = dType.getElementSize() * elementCount;
						
						try {
							bytes = readDataMemoryFromTensor(vmc, tensor_address, tensor_length);
						} catch (DebugException e) {
							e.printStackTrace();
							bytes = null;
						}
						
						if (bytes == null) continue;
						
						MIStack.MIFrameDMC mi_frame_dmc = 
								parent.getParents()[0].getAdapter(MIStack.MIFrameDMC.class);
						
						// The thread context description carries the thread id and the current layer name
						String context = mi_frame_dmc.getParents()[0].getParents()[1].toString();
						// The thread id is the bracketed part after OSthread, and the layer name
						// is the text between the closing bracket and the first opening
						// parenthesis after it. For example, a description containing
						// OSthread[12]conv1(… yields threadID [12] and current_layer conv1.
						String context_subStr = context.substring(context.indexOf("OSthread["));
						
						threadID = context_subStr.substring(context_subStr.indexOf("["), context_subStr.indexOf("]") + 1);
						String current_layer = context_subStr.substring(context_subStr.indexOf("]") + 1, context_subStr.indexOf("("));
						
						// The DumpFormat preference chooses the layout. Tensor writes a header
						// with layer, name, shape and dtype followed by nested brackets, and any
						// other value writes one bare element per line with no header.
						if(Platform.getPreferencesService().getString("org.eclipse.cdt.dsf.ui", "DumpFormat", "Tensor", null).equals("Tensor")) {
							dumpdata.append("Layer : " + current_layer + " " + threadID + "\n");
							dumpdata.append("Name : " + parent.getExpression() + ", " + shape + ", dtype=" + dtypeExp + "\n");
							formatOutput(dumpdata, dims, dimsCount);
						} else 
							formatOutput_text(dumpdata, dims);
					}
					
				}
			}
		}
		
		// The threadID from the last tensor processed becomes part of the file name.
		if(dumpdata.length() > 0) writeToFile(threadID, dumpdata.toString());
	
	}
	
	/**
	 * Writes every element on its own line, in memory order with dimension 0 changing fastest. cnt
	 * advances once per element, so it indexes bytes in step with the loop.
	 */
	private void formatOutput_text(StringBuffer str, int[] dims) {
		int cnt = 0;	
		for(int i_6 = 0 ; i_6 < dims[5] ; i_6 ++) {
			for(int i_5 = 0 ; i_5 < dims[4] ; i_5 ++) {
				for(int i_4 = 0 ; i_4 < dims[3] ; i_4 ++) {
					for(int i_3 = 0 ; i_3 < dims[2] ; i_3 ++) 
					{
						for(int i_2 = 0 ; i_2 < dims[1] ; i_2 ++) 
						{
							for(int i_1 = 0 ; i_1 < dims[0] ; i_1 ++) 
							{
		    					unitOutput(str, cnt);
		    					cnt++;
		    					str.append("  \n");
		    				}
		    			}	    			
		    		}
		    	}				    		
		    }
		 }		    
	}

	
	/**
	 * Prints the elements as nested bracket groups, one level per used dimension, indenting inner
	 * levels by one space per level. After the innermost groups close, a level beyond dimsCount
	 * breaks out instead of closing a bracket it never opened. For example, dims {3,2} with
	 * dimsCount 2 gives [[ a  b  c  ], then a blank line, then  [ d  e  f  ]], followed by the
	 * final two newlines.
	 */
	private void formatOutput(StringBuffer str, int[] dims, int dimsCount) {
		
		int cnt = 0;
		int column = 0;
		// space[k] holds the indentation for continuation lines at level k. Each level's value is
		// built from the one outside it when that level's bracket opens.
		String[] space = {"","","","","",""};
	    
		for(int i_6 = 0 ; i_6 < dims[5] ; i_6 ++) {
	    	if(dimsCount > 5 && i_6 == 0) {
				str.append("[");
				space[5] = " ";
			}
	    	
	    	if(i_6 > 0) str.append("\n" + space[5]);
	    	
	    	for(int i_5 = 0 ; i_5 < dims[4] ; i_5 ++) {
	    		
	    		if(dimsCount > 4 && i_5 == 0) {
	    			str.append("[");
	    			space[4] = space[5] + " ";
	    		}
	    		
	    		if(i_5 > 0) str.append("\n\n" + space[4]);
	    		
	    		for(int i_4 = 0 ; i_4 < dims[3] ; i_4 ++) {

	    			if(dimsCount > 3 && i_4 == 0) {
	    				str.append("[");
	    				space[3] = space[4] + " ";
	    			}
	    			
	    			if(i_4 > 0) str.append("\n\n" + space[3]);
	    			
	    			for(int i_3 = 0 ; i_3 < dims[2] ; i_3 ++) 
	    			{
	    				if(dimsCount > 2 && i_3 == 0) {
	    					str.append("[");
	    					space[2] = space[3] + " ";
	    				}
	    				
	    				if(i_3 > 0) str.append("\n\n" + space[2]);	    				
	    				
	    				for(int i_2 = 0 ; i_2 < dims[1] ; i_2 ++) 
	    				{
	    					if(dimsCount > 1 && i_2 == 0) {
	    						str.append("[");
	    						space[1] = space[2] + " ";
	    					}
	    					
	    					if(i_2 > 0) str.append("\n\n" + space[1]);
	    					
	    					// The column counter restarts for each innermost row, so wrapping
	    					// follows the row start and not the total element count.
	    					column = 0;
	    					
	    					for(int i_1 = 0 ; i_1 < dims[0] ; i_1 ++) 
	    					{
	    						if(i_1 == 0) {
	    							str.append("[ ");
	    							space[0] = space[1] + "  ";
	    						}
	    		
	    						unitOutput(str, cnt);
	    						cnt++;
	    						str.append("  ");
	    						column++;
	    						// Wraps after every column_size elements but not after the last
	    						// one in the row. For example, a row of 10 with column_size 4
	    						// breaks after the 4th and 8th elements only.
	    						if(column % column_size == 0 && column < dims[0])
	    							str.append("\n" + space[0]);
	    			
	    					}
	    	    			if(dimsCount < 2) break;   
	    	    			str.append("]");
	    	    		}
	    	    		
	    	    		if(dimsCount < 3) break;
	    	    		str.append("]");
	    	    	}
	    	    	
	    	    	if(dimsCount < 4) break;	    	    		
	    	    	str.append("]");
	    	    }
	    		
	    		if(dimsCount < 5) break;	    		
	    		str.append("]");
	    	}	    		
	    	
	    	if(dimsCount < 6) break;
	    	str.append("]");
	    }
	    
	    // Closes the outermost group that the innermost level opened, then leaves a blank line
	    // before the next tensor's header.
	    str.append("]\n\n");
	}
	
	@SuppressWarnings("unused")
	private void plainOutput(StringBuffer str, int[] dims, int dimsCount) {
		int N6 = 0;
		int N5 = 0;
		int N4 = 0;
		int N3 = 0;
		int N2 = 0;
		int N1 = 0;
		
		int cnt = 0;
		for(int i_6 = 0 ; i_6 < dims[5] ; i_6 ++) 
		{
    		N5 = i_6 * dims[0];
    		
    		for(int i_5 = 0 ; i_5 < dims[4] ; i_5 ++) 
    		{
    			N4 = i_5 * dims[1];
    			
    			for(int i_4 = 0 ; i_4 < dims[3] ; i_4 ++) 
    			{
    				N3 = i_4 * dims[2];
    				
    				for(int i_3 = 0 ; i_3 < dims[2] ; i_3 ++) 
    				{
    					N2 = i_3 * dims[3];
    					
    					for(int i_2 = 0 ; i_2 < dims[1] ; i_2 ++) 
    					{
    						N1 = i_2 * dims[4];
    						
    						for(int i_1 = 0 ; i_1 < dims[0] ; i_1 ++) 
    						{
    							N6 = i_1 * dims[5];
    		    				
    		    				cnt = N6 + N5 + N4 + N3 + N2 + N1;
    		    		
    		    				unitOutput(str, cnt);
    		    				
    		    				str.append("\n");
    		    				
    		    				if(dimsCount < 1) break;	 
    		    			}
    		    			
    		    			if(dimsCount < 2) break;	
    		    		}
    		    		
    		    		if(dimsCount < 3) break;		    		
    		    	}
    		    	
    		    	if(dimsCount < 4) break;
    		    }
    		    
    		    if(dimsCount < 5) break;
    		}
    		
    		if(dimsCount < 6) break;
		}
		
		str.append("\n\n");
	}
	
	/**
	 * Formats element cnt from bytes using the current dType, fpp, zp, scale and display_mode. In
	 * hexadecimal mode the raw bytes are printed in uppercase. Otherwise floats are decoded, and
	 * integers are converted to float by the quantization mode. With no quantization mode the
	 * integer stays as its hex string.
	 */
	private void unitOutput(StringBuffer str, int cnt) {
		
		String content = "";
		String format = "%+e";
		
		// Element bytes are little endian; build the hex string from the most significant byte
		for (int i = dType.getElementSize() - 1; i >= 0; i--) {
			// Bytes are read most significant first, so for a 2-byte element the bytes 00, 3c
			// produce the string 3c00.
			content = content + String.format("%02x", bytes[cnt*dType.getElementSize() + i].getValue());
		}

		
		// The mode strings are case sensitive. Any value other than the three listed keeps the %+e
		// format.
		if(display_mode.equals("hexadecimal")) {
			str.append(content.toUpperCase());
			return;
		}
		else if(display_mode.equals("decimal")) 
			format = "%f";
		else if(display_mode.equals("Exponential")) 
			format = "%+e";
		
		try {
		// The element as a number, parsed once: two's complement for the INT types, unsigned otherwise
		long value = Long.parseLong(content, 16);
		if (dType.getValue() == DATA_TYPE.VX_TYPE_INT8 || dType.getValue() == DATA_TYPE.VX_TYPE_INT16 || dType.getValue() == DATA_TYPE.VX_TYPE_INT32)
			value = value << (64 - 8 * dType.getElementSize()) >> (64 - 8 * dType.getElementSize());
		switch (dType.getValue()) { 
		case DATA_TYPE.VX_TYPE_FLOAT16:  
			// %+e always prints a sign. Replacing + with a space and then restoring e+ keeps
			// positive and negative values aligned. For example, +1.000000e+00 becomes "
			// 1.000000e+00".
			content = String.format(format, Float.intBitsToFloat(fBits16toBits32((int) value)))
			.replace("+", " ").replace("e ", "e+");
			break;
		case DATA_TYPE.VX_TYPE_FLOAT32:  
			// The 8 hex digits are held as a long because they can exceed the int range. The low
			// 32 bits are then reinterpreted as float bits.
			content = String.format(format, Float.intBitsToFloat((int) value))
			.replace("+", " ").replace("e ", "e+");
			break;
		case DATA_TYPE.VX_TYPE_INT8:  
		case DATA_TYPE.VX_TYPE_UINT8:  
			// Dynamic fixed point scales by a power of two set by fpp. Affine scale applies
			// (value - zp) × scale, so value 130 with zp 128 and scale 0.5 gives 1.0.
			if (dType.getQuant() == DATA_TYPE.VX_QUANT_DYNAMIC_FIXED_POINT) 
			{
				content = String.format(format, Int8toFp32( (int) value, fpp))
						.replace("+", " ").replace("e ", "e+");
			}
			else if (dType.getQuant() == DATA_TYPE.VX_QUANT_AFFINE_SCALE)
			{
				content = String.format(format, Uint8toFp32( (int) value, zp, scale))
						.replace("+", " ").replace("e ", "e+");
			}
			break;
		case DATA_TYPE.VX_TYPE_INT16: 
		case DATA_TYPE.VX_TYPE_UINT16:  
			if (dType.getQuant() == DATA_TYPE.VX_QUANT_DYNAMIC_FIXED_POINT)
			{
				content = String.format(format, Int16toFp32( (int) value, fpp))
						.replace("+", " ").replace("e ", "e+");
			}
			else if (dType.getQuant() == DATA_TYPE.VX_QUANT_AFFINE_SCALE)
			{
				content = String.format(format, Uint16toFp32( (int) value, zp, scale))
						.replace("+", " ").replace("e ", "e+");
			}
			break;
		case DATA_TYPE.VX_TYPE_INT32:  
		case DATA_TYPE.VX_TYPE_UINT32: 
			if (dType.getQuant() == DATA_TYPE.VX_QUANT_DYNAMIC_FIXED_POINT)
			{
				content = String.format(format, Int32toFp32( value, fpp))
						.replace("+", " ").replace("e ", "e+");
			}
			else if (dType.getQuant() == DATA_TYPE.VX_QUANT_AFFINE_SCALE)
			{
				content = String.format(format, Uint32toFp32( value, zp, scale))
						.replace("+", " ").replace("e ", "e+");
			}
			break;			
	
		default:
			break;
		}
		} catch (Exception e) {} finally {
			str.append(content);
		}
		
	}
	
	/**
	 * Builds the output directory from the mapped project of the launch whose role attribute is
	 * master, then writes the dump text there. If several launches qualify, the last one with a
	 * mapped project sets currentPath.
	 */
	private void writeToFile(String threadID, String str) {
		
		String currentPath = "";
		String dumpPath = "";
		String path = "";
		boolean useDefault = Platform.getPreferencesService().getBoolean("org.eclipse.cdt.dsf.ui", "UsingDefaultDumpFileName", true, null);
		
		ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		for (ILaunch launch : launches) {
			if ("master".equals(launch.getAttribute("role"))) {
				try {
					// return a list of the project(s) (or repositories) this configuration 
					// has been mapped to.
					IResource[] resources = launch.getLaunchConfiguration().getMappedResources();
					IProject project = null;
					for (int current = 0; current < resources.length; current++) {
				        if (resources[current] instanceof IProject) {
				        	project = (IProject) resources[current];
				        	break;
				        }
					}
					
					if(project != null) {
						//Default PATH
						currentPath = project.getLocation().toOSString();
					}
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
	   
		// The location preference is expected to begin with ${project_loc}. Its first 14
		// characters are dropped and the rest is appended to the project path, so
		// ${project_loc}/dumps becomes <project>/dumps. An empty remainder means the project
		// folder itself, as when the preference is unset.
		path =  Platform.getPreferencesService().getString("org.eclipse.cdt.dsf.ui", "NewdDumpLocation", "${project_loc}", null);
		path = path.substring("${project_loc}".length());
		
		if(!path.isEmpty())
			path = currentPath + path;
		else
			path = currentPath;	
		
		// Missing directories are created before the writer opens, since FileWriter does not
		// create parent folders.
		File folder = new File(path);
		if (!folder.exists())  
			folder.mkdirs(); 
		
		// The name is TensorDump when the UsingDefaultDumpFileName preference is true. Otherwise
		// it comes from the NewDumpFileName preference. In both cases the thread id is appended,
		// for example TensorDump[12].txt.
		if(useDefault)
			dumpPath = path + File.separator + "TensorDump" + threadID + ".txt";
		else {	
			String Filename = Platform.getPreferencesService().getString("org.eclipse.cdt.dsf.ui", "NewDumpFileName", "TensorDump", null);
			dumpPath = path + File.separator + Filename + threadID +".txt";
		}

		File file = new File(dumpPath);
		try {
			file.createNewFile(); 
			// FileWriter without append replaces any earlier dump at the same path. createNewFile
			// above has no effect when the file already exists.
			try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
				out.write(str); 
				out.flush(); 
			}
		} catch (IOException e) {
			e.printStackTrace();  
		}
	}
	
	/**
	 * Reads length bytes starting at address through the debug platform's extended memory block
	 * API. The block expression is the address in decimal, with vmc as context. Returns null when
	 * the context offers no extended memory retrieval.
	 */
	private MemoryByte[] readDataMemoryFromTensor(VariableExpressionVMC vmc, BigInteger address, long length) throws DebugException
    {
		IMemoryBlockRetrieval memoryBlockRetriever = vmc.getAdapter(IMemoryBlockRetrieval.class);
        if (memoryBlockRetriever != null && memoryBlockRetriever instanceof IMemoryBlockRetrievalExtension)
        {
        	String exp = address.toString();
            IMemoryBlockExtension memBlockExtension = ((IMemoryBlockRetrievalExtension)memoryBlockRetriever).getExtendedMemoryBlock(exp, vmc);
            return memBlockExtension.getBytesFromAddress(address, length);
        }
        return null;
    }	

	/**
	 * Runs getSubExpressionCount on the session executor as a DSF Query and blocks the calling
	 * thread until it finishes. Returns 0 for a null context or when the wait is interrupted or
	 * the query fails.
	 */
	private int getChildrenCount(final IExpressionDMContext dmc){			
		if(dmc == null) return  0;
		
		final DsfSession session = DsfSession.getSession(dmc.getSessionId());
		Query<Integer> cntChildrenQuery = new Query<Integer>() {
			@Override
			protected void execute(final DataRequestMonitor<Integer> rm) {
				IExpressions exprService = getExpressionsService(session);
				if (exprService != null) {
					releaseService();
					exprService.getSubExpressionCount(
							dmc, 
							new DataRequestMonitor<Integer>(session.getExecutor(), rm) {
								@Override
								protected void handleSuccess() {
									rm.setData(getData());
									rm.done();
								}
							});
				}
				else
					rm.done();					
			}
		};
		// The query must be submitted to the session's executor, because DSF services are only
		// accessed from that thread. get() then waits for rm.done().
		session.getExecutor().execute(cntChildrenQuery);
		try {
			return cntChildrenQuery.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Works like getChildrenCount but fetches the child expression contexts. It returns an empty
	 * array for a null context or when the wait fails.
	 */
	private IExpressionDMContext[] getChildren(final IExpressionDMContext dmc) {
		
		if(dmc == null) return new IExpressionDMContext[0];
		final DsfSession session = DsfSession.getSession(dmc.getSessionId());
		Query<IExpressionDMContext[]> getChildrenQuery = new Query<IExpressionDMContext[]>() {
			@Override
			protected void execute(final DataRequestMonitor<IExpressionDMContext[]> rm) {
				IExpressions exprService = getExpressionsService(session);
				if (exprService != null) {
					releaseService();
					exprService.getSubExpressions(dmc,
							new DataRequestMonitor<IExpressionDMContext[]>(session.getExecutor(), rm) {
						@Override
						protected void handleSuccess() {
							rm.setData(getData());
							rm.done();
						}
					});
				}
				else{
					rm.done();
				}
			}
		};
		session.getExecutor().execute(getChildrenQuery);
		try {
			return getChildrenQuery.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return new IExpressionDMContext[0];
	}	

	// Depth-first search for the first leaf expression whose name ends with memberName
	private IExpressionDMContext getMember(IExpressionDMContext parent, String memberName)
	{
		IExpressionDMContext mem_dmc = null;
		if(getChildrenCount(parent) != 0)
		{
			for(IExpressionDMContext child : getChildren(parent) )
			{
				mem_dmc = getMember(child, memberName);
				if(mem_dmc != null) return mem_dmc;
			}
		}else
		{
			// The match is a plain suffix check on the full expression text, so a leaf ending in
			// scale matches memberName scale.
			if(parent.getExpression().endsWith(memberName))
				mem_dmc = parent;
		}
		
		return mem_dmc;
	}
	
	 private short fBits32toBits16(int fbits) {
		  int sign = (fbits>>>16) & 0x8000;
		  int val = (fbits & 0x7fffffff) + 0x1000; 

		  if(val >= 0x47800000) { 
		    if((fbits & 0x7fffffff) >= 0x47800000) { 
		      if(val < 0x7f800000) 
		        return (short)(sign | 0x7c00);
		      return (short)(sign | 0x7c00 | (fbits & 0x007fffff) >>> 13); 
		    }
		    return (short)(sign | 0x7bff); 
		  }
		  if(val >= 0x38800000) 
		    return (short)(sign | val - 0x38000000 >>> 13); 
		  if(val < 0x33000000) 
		    return (short)(sign); 
		  val = (fbits & 0x7fffffff) >>> 23; 
		  return (short)(sign | ((fbits & 0x7fffff | 0x800000) + (0x800000 >>> val - 102) >>> 126 - val)); 
	 }
	 
	 /**
	  * Expands IEEE 754 half precision bits into single precision bits that Float.intBitsToFloat
	  * can read. The sign moves from bit 15 to bit 31, and the exponent and mantissa are rebased
	  * and shifted left by 13. Subnormal halves are normalised by shifting the mantissa until its
	  * leading bit appears.
	  */
	 public int fBits16toBits32(int hbits) {  
    	  int mant = hbits & 0x03ff;
    	  int exp =  hbits & 0x7c00; 
    	  if(exp == 0x7c00)
    	    exp = 0x3fc00;  
    	  else if(exp != 0) { 
    	    exp += 0x1c000;
    	    if(mant == 0 && exp > 0x1c400)
    	      return ((hbits & 0x8000) << 16) | (exp << 13); 
    	  }
    	  else if(mant != 0) {
    	    exp = 0x1c400;
    	    do { 
    	      mant <<= 1;  
    	      exp -= 0x400;
    	    } while((mant & 0x400) == 0); // FP16 denormalized!
    	    mant &= 0x3ff;
    	  }                 
    	  return ((hbits & 0x8000) << 16) | ((exp | mant) << 13);
	 }
	 
	//Unit conversion() 
	float Int8toFp32( final int value, int fixed_point_pos)
	{
	    float result = 0;
	    if(fixed_point_pos > 0)
	    {
	        result = value * (1.0f / ( 1 << fixed_point_pos));
	    }
	    else
	    {
	    	result = (float) value * ( 1<<-fixed_point_pos );
	    }

	    return result;
	}
	
	/**
	 * Affine dequantization: the zero point is subtracted before scaling, so the stored value
	 * equal to zp maps to 0.0.
	 */
	float Uint8toFp32( final int value, final int zp, final float scale)
	{
	    return ((float) value - zp) * scale;
	}

	float Uint16toFp32( final int value, final int zp, final float scale)
	{
	    return ((float) value - zp) * scale;
	}

	float Uint32toFp32( final long value, final int zp, final float scale)
	{
	    return ((float) value - zp) * scale;
	}
	
	float Int16toFp32(final int value, int fixed_point_pos)
	{
	    float result = 0;
	    if(fixed_point_pos > 0)
	    {
	        result = value * (1.0f / (1 << fixed_point_pos));
	    }
	    else
	    {
	    	result = (float) value * (1<<-fixed_point_pos);
	    }
	    return result;
	}
	
	float Int32toFp32(final long value, int fixed_point_pos)
	{
	    float result = 0;
	    if(fixed_point_pos > 0)
	    {
	        result = value * (1.0f / (1 << fixed_point_pos));
	    }
	    else
	    {
	    	result = (float) value * (1<<-fixed_point_pos);
	    }

	    return result;
	}
	
	/**
	 * Maps the numeric dataFormat code to a display name and a per-element byte size, and records
	 * the quantization mode. Unknown codes get N/A and a size of 1, so the byte count and indexing
	 * treat each byte as one element.
	 */
	public class DATA_TYPE
	{
		public final static int VX_TYPE_INT8                             = 0x02;
		public final static int VX_TYPE_UINT8                            = 0x03;
		public final static int VX_TYPE_INT16                            = 0x04;
		public final static int VX_TYPE_UINT16                           = 0x05;
		public final static int VX_TYPE_INT32                            = 0x06;
		public final static int VX_TYPE_UINT32                           = 0x07;
		public final static int VX_TYPE_FLOAT16                          = 0x0F;
		public final static int VX_TYPE_FLOAT32                          = 0x0A;
		
		public final static int VX_QUANT_DYNAMIC_FIXED_POINT             = 0x1;
		public final static int VX_QUANT_AFFINE_SCALE                   = 0x2;
		
		private int value;
		private String type = "N/A";
		private int elementSize;
		private int quant;
		/**
		 * quant starts at 0 and only setQuant changes it. unitOutput treats 0 as no quantization
		 * and leaves integer elements as hex.
		 */
		public DATA_TYPE(int value)
		{
			this.value = value;
			quant = 0;
			switch(value){
			 case VX_TYPE_INT8:
				type = "VX_TYPE_INT8";
				elementSize = 1;
                break;
			 case VX_TYPE_UINT8: 
				type = "VX_TYPE_UINT8";
				elementSize = 1;
	            break;
			 case VX_TYPE_INT16:
				type = "VX_TYPE_INT16";
				elementSize = 2;
	            break;
			 case VX_TYPE_UINT16:
				type = "VX_TYPE_UINT16";
				elementSize = 2;
	            break;
			 case VX_TYPE_INT32:
				type = "VX_TYPE_INT32";
				elementSize = 4;
	            break;
			 case VX_TYPE_UINT32:
				type = "VX_TYPE_UINT32";
				elementSize = 4;
	            break;
			 case VX_TYPE_FLOAT16:
				type = "VX_TYPE_FLOAT16";
				elementSize = 2;
	            break;
			 case VX_TYPE_FLOAT32:
				type = "VX_TYPE_FLOAT32";
				elementSize = 4;
	            break;
			 default : 
				type = "N/A";
				elementSize = 1;
	         }
		}
		
		public int getValue()
		{
			return this.value;
		}
		
		/**
		 * Accepts only the dynamic fixed point and affine scale codes. Any other value is ignored,
		 * and quant keeps its previous value.
		 */
		public void setQuant(int val)
		{
			if( val == VX_QUANT_AFFINE_SCALE ||
			    val == VX_QUANT_DYNAMIC_FIXED_POINT )
				this.quant = val;
		}
		
		public int getQuant()
		{
			return quant;
		}
		
		public String getType()
		{
			return type;
		}
		
		public int getElementSize()
		{
			return elementSize;
		}
	}
}
