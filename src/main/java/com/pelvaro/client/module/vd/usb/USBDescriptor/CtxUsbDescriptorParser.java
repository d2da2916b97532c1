/*
 * Reads a byte stream of USB descriptors, builds a typed object for each one, and links them into
 * a device, configuration, interface and endpoint tree. Each new child attaches to the most
 * recently seen parent of the matching kind. Every descriptor is also kept in one flat list, which
 * the lookup methods search by endpoint address or interface number. After parseDescriptors has
 * set the device descriptor, buildStringDescriptors reads string indexes from the tree and fetches
 * each string with a control transfer. The wire-data getters flatten the parsed descriptors and
 * the fetched strings back into byte arrays.
 */
package com.pelvaro.client.module.vd.usb.USBDescriptor;

import android.hardware.usb.UsbDeviceConnection;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.usb.CtxUsbContext;
import com.pelvaro.client.module.vd.usb.command.UsbDataStream;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.util.LogFacade;

import java.util.ArrayList;
import java.util.Arrays;

/*
 * This class parses the supplied descriptors to extract usable info
 **/
public class CtxUsbDescriptorParser
{
    // constants
    private static final String TAG = "CtxUsbDescriptorParser";

    // member variables
    private ArrayList<byte[]> mStringDescriptors = new ArrayList<>();
    /**
     * Holds descriptors whose type is not one of the four handled in buildDescriptor; they are
     * also added to mDescriptors.
     */
    private ArrayList<CtxUsbUnknownDescriptor> mCtxUsbUnknownDescriptors = new ArrayList<>();

    /**
     * Last configuration descriptor seen; each later interface descriptor is attached to it until
     * another configuration appears.
     */
    private CtxUsbConfigDescriptor mCurrrentConfigDescriptor;
    private CtxUsbDeviceDescriptor mDeviceDescriptor;
    /**
     * Last interface descriptor seen; each later endpoint descriptor is attached to it.
     */
    private CtxUsbInterfaceDescriptor mCurrentInterfaceDescriptor;
    /**
     * Every parsed descriptor in stream order, unknown ones included; getConfigDescriptorWiredata
     * skips the first entry.
     */
    private ArrayList<CtxUsbDescriptor> mDescriptors = new ArrayList<>();

    /**
     * Reads only the header, creates the matching object and links it to its parent; the stream is
     * left after the type byte so that parseDescriptor continues with the body.
     */
    private CtxUsbDescriptor buildDescriptor(UsbDataStream usbDataStream) throws Exception
    {
        CtxUsbDescriptor result = null;
        //read length and type and reset unit count
        usbDataStream.resetReadCount();
        int length = (int)usbDataStream.getUInt();
        byte type = (byte)usbDataStream.getByte();

        // The type codes are the standard USB ones: 1 device, 2 configuration, 4 interface, 5
        // endpoint. For a stream of configuration, interface A, endpoint 0x81, interface B,
        // endpoint 0x02, endpoint 0x81 goes under A and 0x02 under B, because the current
        // interface changes in between.
        switch(type)
        {
            case 1: // device descriptor
                result = new CtxUsbDeviceDescriptor(length, type);
                mDeviceDescriptor = (CtxUsbDeviceDescriptor)result;
                break;
            case 2: // config descriptor
                result = new CtxUsbConfigDescriptor(length, type);
                mCurrrentConfigDescriptor = (CtxUsbConfigDescriptor)result;
                // A parent that is out of order aborts the whole parse, because parseDescriptors
                // turns this exception into a RuntimeException.
                if(mDeviceDescriptor == null)
                {
                    LogFacade.logError(TAG, "Config Descriptor found with no associated Device Descriptor!");
                    throw new Exception("Config Descriptor found with no associated Device Descriptor!");
                }
                else
                {
                    mDeviceDescriptor.addConfigDescriptor((CtxUsbConfigDescriptor)result);
                }
                break;
            case 4: // interface descriptor
                result = new CtxUsbInterfaceDescriptor(length, type);
                mCurrentInterfaceDescriptor = (CtxUsbInterfaceDescriptor)result;
                if(mCurrrentConfigDescriptor == null)
                {
                    LogFacade.logError(TAG, "Interface Descriptor found with no associated Config Descriptor!");
                    throw new Exception("Interface Descriptor found with no associated Config Descriptor!");
                }
                else
                {
                    mCurrrentConfigDescriptor.addInterfaceDescriptor((CtxUsbInterfaceDescriptor)result);
                }
                break;
            case 5: // endpoint descriptor
                // Endpoints have no children, so no current pointer is updated for them.
                result = new CtxUsbEndpointDescriptor(length, type);
                if(mCurrentInterfaceDescriptor == null)
                {
                    LogFacade.logError(TAG, "Endpoint Descriptor found with no associated Interface Descriptor!");
                    throw new Exception("Endpoint Descriptor found with no associated Interface Descriptor!");
                }
                else
                {
                    mCurrentInterfaceDescriptor.addEndpointDescriptor((CtxUsbEndpointDescriptor)result);
                }
                break;
            default:
                break;
        }

        // Any other type still gets an object, so the stream advances through its body instead of
        // stopping.
        if(result == null)
        {
            LogFacade.logInfo(TAG, "Unknown Descriptor len: " + Integer.toString(length) +  " type:0x" + Integer.toHexString(type));
            result = new CtxUsbUnknownDescriptor(length, type);
            mCtxUsbUnknownDescriptors.add((CtxUsbUnknownDescriptor)result);
        }

        return result;
    }

    /**
     * Arrays.copyOf pads the first array with zeros to the combined length, and the second array
     * then overwrites that padding; {1,2} plus {3} gives {1,2,3}.
     */
    public static byte[] combineBytes(byte[] wireData1, byte[] wireData2)
    {
        byte[] result = Arrays.copyOf(wireData1, (wireData1.length + wireData2.length));
        System.arraycopy(wireData2, 0, result, wireData1.length, wireData2.length);
        return result;
    }

    /**
     * The input is the wrapped form built by stringControlTransfer, so the list of 16-bit language
     * IDs starts after its 5-byte prefix. Returns reqLang if it is listed, otherwise the first
     * listed ID, and -1 if not even one ID fits. For example, the IDs 0x0409 and 0x0407 with
     * reqLang 0x0407 give 0x0407, and with reqLang 0 they give 0x0409.
     */
    private int getBestLanguage(byte[] langDescriptor, int reqLang)
    {
        int retVal = -1;
        int baseOffset = 5;

        if(langDescriptor.length < baseOffset + 2)
        {
            return retVal;
        }

        retVal = LittleEndianUtils.readUInt16At(langDescriptor, baseOffset);
        // Steps two bytes at a time and stops when fewer than two remain, so an odd trailing byte
        // is ignored.
        for(int i = baseOffset; i + 1 < langDescriptor.length; i += 2)
        {
            int intAt = LittleEndianUtils.readUInt16At(langDescriptor, i);
            if(intAt == reqLang)
            {
                retVal = reqLang;
                break;
            }
        }

        return retVal;
    }

    public void buildStringDescriptors(UsbDeviceConnection usbConnection)
    {
        // String index 0 with language 0 asks the device for its list of supported language IDs.
        byte[] supportedLang = stringControlTransfer(usbConnection, 0, 0);
        if(supportedLang == null)
        {
            // no string descriptors
            return;
        }

        mStringDescriptors.add(supportedLang);
        // Passing 0 means the first listed language is used unless 0 itself is listed; a -1 result
        // is passed on unchanged as the language of every later request.
        int bestLanguage = getBestLanguage(supportedLang, 0);

        // Results are stored in this order: the language list, manufacturer, product, serial
        // number, then for each configuration its string followed by the strings of its
        // interfaces. Null results are skipped, so a position in the list does not identify a
        // string, but byte 0 of each entry carries its index.
        byte[] result = stringControlTransfer(usbConnection, mDeviceDescriptor.getManufacturer(), bestLanguage);
        if(result != null)
        {
            mStringDescriptors.add(result);
        }

        result = stringControlTransfer(usbConnection, mDeviceDescriptor.getProduct(), bestLanguage);
        if(result != null)
        {
            mStringDescriptors.add(result);
        }

        result = stringControlTransfer(usbConnection, mDeviceDescriptor.getSerialNumber(), bestLanguage);
        if(result != null)
        {
            mStringDescriptors.add(result);
        }

        for(int i = 0; i < mDeviceDescriptor.getConfigDescriptors().size(); i++)
        {
            CtxUsbConfigDescriptor configDescriptor = mDeviceDescriptor.getConfigDescriptors().get(i);
            result = stringControlTransfer(usbConnection, configDescriptor.getConfiguration(), bestLanguage);
            if(result != null)
            {
                mStringDescriptors.add(result);
            }

            for(int j = 0; j < configDescriptor.getInterfaceDescriptors().size(); j++)
            {
                CtxUsbInterfaceDescriptor interfaceDescriptor = configDescriptor.getInterfaceDescriptors().get(j);
                result = stringControlTransfer(usbConnection, interfaceDescriptor.getInterface(), bestLanguage);
                if(result != null)
                {
                    mStringDescriptors.add(result);
                }
            }
        }
    }

    /**
     * Concatenates the wire data of every parsed descriptor after the first, unknown ones
     * included, and returns an empty array when at most one was parsed.
     */
    public byte[] getConfigDescriptorWiredata()
    {
        byte[] result = new byte[0];
        for(int i = 1; i < mDescriptors.size(); i++)
        {
            result = combineBytes(result, mDescriptors.get(i).getWireData());
        }

        return result;
    }

    public CtxUsbInterfaceDescriptor getCurrentInterfaceDescriptor()
    {
        return mCurrentInterfaceDescriptor;
    }


    public CtxUsbConfigDescriptor getCurrrentConfigDescriptor()
    {
        return mCurrrentConfigDescriptor;
    }

    public CtxUsbDeviceDescriptor getDeviceDescriptor()
    {
        return mDeviceDescriptor;
    }

    /**
     * Returns the first endpoint whose address equals the argument exactly, or null if none does.
     * The cast holds because only buildDescriptor's endpoint branch produces type 5.
     */
    public CtxUsbEndpointDescriptor getEndpointDescriptor(int endpointAddress)
    {
        CtxUsbEndpointDescriptor resDescriptor = null;

        for(int i = 0; i < mDescriptors.size(); i++)
        {
            if(mDescriptors.get(i).descriptorType == 5)
            {
                if(((CtxUsbEndpointDescriptor) mDescriptors.get(i)).getEndpointAddress() == endpointAddress)
                {
                    resDescriptor = (CtxUsbEndpointDescriptor) mDescriptors.get(i);
                    break;
                }
            }
        }

        return resDescriptor;
    }

    /**
     * Only the low 8 bits of the argument are compared, so 0x181 matches endpoint 0x81; the first
     * interface in stream order that owns the endpoint is returned.
     */
    public CtxUsbInterfaceDescriptor getInterfaceDescriptor(int endpointAddress)
    {
        for(int i = 0; i < mDescriptors.size(); i++)
        {
            if(mDescriptors.get(i).descriptorType == 4)
            {
                CtxUsbInterfaceDescriptor interfaceDescriptor = (CtxUsbInterfaceDescriptor) mDescriptors.get(i);
                for(int j = 0; j < interfaceDescriptor.getEndpointDescriptors().size(); j++)
                {
                    if(interfaceDescriptor.getEndpointDescriptors().get(j).getEndpointAddress() ==
                       (endpointAddress & 0x000000FF))
                    {
                        return interfaceDescriptor;
                    }
                }
            }
        }

        return null;
    }

    /**
     * When several interface descriptors share a number, as alternate settings do, the first one
     * in stream order is returned.
     */
    public CtxUsbInterfaceDescriptor getInterfaceDescriptorFromInterfaceNum(int interfaceNum)
    {
        CtxUsbInterfaceDescriptor resDescriptor = null;

        for(int i = 0; i < mDescriptors.size(); i++)
        {
            if(mDescriptors.get(i).descriptorType == 4)
            {
                CtxUsbInterfaceDescriptor interfaceDescriptor = (CtxUsbInterfaceDescriptor) mDescriptors.get(i);
                if(interfaceDescriptor.getInterfaceNumber() == interfaceNum)
                {
                    resDescriptor = interfaceDescriptor;
                    break;
                }
            }

        }

        return resDescriptor;
    }

    /**
     * With a single entry the stored array itself is returned; with more entries combineBytes
     * builds a new array each step.
     */
    public byte[] getStringDescriptorWiredata()
    {
        byte[] result = new byte[0];
        if(mStringDescriptors.size() == 0)
        {
            return result;
        }
        else
        {
            result = mStringDescriptors.get(0);
            for(int i = 1; i < mStringDescriptors.size(); i++)
            {
                result = combineBytes(result, mStringDescriptors.get(i));
            }
        }
        return result;
    }

    public ArrayList<byte[]> getStringDescriptors()
    {
        return mStringDescriptors;
    }

    /**
     * Loops until the stream is exhausted, with each descriptor's parseDescriptor consuming its
     * own body. The current parent pointers and the lists are kept between calls, so a second call
     * appends to the earlier results.
     */
    public void parseDescriptors(byte[] bytes)
    {
        UsbDataStream usbDataStream = new UsbDataStream(bytes);
        while(usbDataStream.available() > 0)
        {
            CtxUsbDescriptor descriptor = null;

            try
            {
                descriptor = buildDescriptor(usbDataStream);
            }
            catch (Exception e)
            {
                LogFacade.logThrowable(TAG, "buildDescriptor: ", e);
                throw new RuntimeException("Exception while parsing Descriptors " + e);
            }

            try
            {
                if(descriptor != null)
                {
                    descriptor.parseDescriptor(usbDataStream);
                }
            }
            catch (Exception e)
            {
                LogFacade.logThrowable(TAG, "parseDescriptors: ", e);
                throw new RuntimeException("Exception while parsing Descriptors " + e);
            }
            finally
            {
                // Runs even when parseDescriptor throws, so the partly parsed descriptor is listed
                // before the RuntimeException propagates.
                mDescriptors.add(descriptor);
            }
        }
    }

    /**
     * Replaces the list reference, so getStringDescriptorWiredata reads the supplied list and a
     * later buildStringDescriptors appends to it.
     */
    public void setmStringDescriptors(ArrayList<byte[]> strings)
    {
        mStringDescriptors = strings;
    }

    /**
     * Sends a standard GET_DESCRIPTOR request: 0x80 for device-to-host, request 6, a high value
     * byte of 3 for the string type with the index in the low byte, langID as wIndex, and at most
     * 255 bytes. Returns null when nothing usable is read.
     */
    public byte[] stringControlTransfer(UsbDeviceConnection usbConnection, int index, int langID)
    {
        byte[] rawbytes = new byte[256];
        byte[] resBytes = null;
        int bytesread =  CtxUsbContext.controlTransfer(usbConnection.getFileDescriptor(),
                                          0x80,
                                          0x6,
                                          (3 << 8) | index,
                                          langID,
                                          255,
                                          rawbytes);

        // The usable length is limited by the descriptor's own length byte, the bytes actually
        // read and the buffer size. A negative bytesread makes it negative, and the check below
        // then rejects it.
        int descLength = Math.min(rawbytes[0]&0x000000FF, Math.min(bytesread, rawbytes.length));
        if(bytesread > 0 && descLength >= 2)
        {
            // index, two zero bytes, then the string length and its bytes without the 2-byte header
            resBytes = new byte[3 + descLength];
            // The index is truncated to 8 bits. The array is 5 prefix bytes plus descLength minus
            // 2 body bytes: with a header length of 18, the result has 21 bytes and holds 16 in
            // the length field.
            resBytes[0] = (byte)index;
            ArrayWriter.writeInt2(resBytes, 1, 0);
            ArrayWriter.writeInt2(resBytes, 3, descLength - 2);
            int j = 5;
            // Copies bytes 2 through descLength minus 1 of the reply to positions 5 onward.
            for(int i = 2; i < descLength; i++)
            {
                resBytes[j++] = rawbytes[i];
            }
        }

        return resBytes;
    }
}
