/*
 * Stateless helpers for the file-browsing screens. They pick an icon from a file extension, turn
 * item fields into display strings (date, creator name, size, permissions, user and home-folder
 * names) and configure progress dialogs. They also read and write two values in the app's default
 * SharedPreferences: a folder id and an active account id. Other helpers convert a 32-bit int to a
 * BitSet and back, parse a UTC ISO-8601 timestamp and shorten long titles. The only shared state
 * is the static DecimalFormat used for sizes.
 */
package com.pelvaro.client.data;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DataUtils
{  
    private static final String m_fmdKB = " KB";
    private static final String m_fmdMB = " MB";
    private static final String m_fmdSizeFormat = "#0.00";
    private static final String m_space = " ";
    
    public static final String SHAREFILE_URL_PATTERN = "((http://)|(https://))?[a-z0-9-]+(\\.sharefile.com)";
    
    private static final String ELLIPSES = "...";
    
    /* Maximum number of characters of a dialog title before it is truncated. */
    private static final int m_stringSplitLimit = 40;

    /**
     * Keys in the default SharedPreferences; changing either string orphans values already stored
     * under the old key.
     */
    private static final String m_fmdFolderSharedPreferenceKey = "fmdFolderId";
    private static final String m_fmdActiveDataAccountKey = "fmdActiveDataAccountId";
    /**
     * Fourteen digits with no separators: year, month, day, hour, minute and second;
     * getFormattedDate parses item dates with it.
     */
    private static final String m_fmdCreationDateFormat = "yyyyMMddhhmmss";

    private static final String m_fmdReadAndWritePermission = "(Read & Write)";
    private static final String m_fmdReadOnlyPermission = "(Read only)";
    /**
     * "#0.00" always prints two decimals and at least one integer digit, so 0.5 becomes "0.50".
     */
    private static final NumberFormat m_fmdNumberFormater = new DecimalFormat(m_fmdSizeFormat);

    /**
     * fileName must be non-null; split drops trailing empty pieces, so "a.b.PDF" yields "PDF" (pdf
     * icon, case ignored), while "README" or "file." yield one segment and keep the placeholder,
     * which matches no case and gives the default icon.
     */
    public static Drawable getDrawableIconForFile(Context context, String fileName)
    {
        String[] fileNameSegments = fileName.split("\\.");
        String extension = "no_exe";
        if (fileNameSegments != null && fileNameSegments.length >=2)
            extension = fileNameSegments[fileNameSegments.length-1];
        return getDrawableIconForExtension(context, extension);
    }
    
    /**
     * Matching ignores case; a null or unknown extension falls through to the default icon, so
     * each call returns a drawable.
     */
    public static Drawable getDrawableIconForExtension(Context context, String extension)
    {
        Drawable retValue;
        if (extension == null)
            retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_default);
        else if (extension.equalsIgnoreCase("htm") || extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("xml"))
            retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_ie);
        else if (extension.equalsIgnoreCase("txt") || extension.equalsIgnoreCase("log"))
            retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_notepad);
        else if (extension.equalsIgnoreCase("pdf"))
            retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_pdf);
        else if (extension.equalsIgnoreCase("avi") || extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("mpg") || extension.equalsIgnoreCase("mpeg") || extension.equalsIgnoreCase("wmv") || extension.equalsIgnoreCase("mov") || extension.equalsIgnoreCase("ogg"))
            retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_mpeg);
        else if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx"))
            retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_word);
        else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx"))
            retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_ppt);
        else if (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("jpeg"))
            retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_image);
        else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx"))
            retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_excel);
        else if (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wma"))
            retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_mp3);
        else if (extension.equalsIgnoreCase("exe"))
            retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_exe);
        else if (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("rar"))
            retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_zip);
        else if (extension.equalsIgnoreCase("pub") || extension.equalsIgnoreCase("ps"))
            retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_pub);
        else if (extension.equalsIgnoreCase("dll"))
            retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_dll);
        else if (extension.equalsIgnoreCase("vcproj") || extension.equalsIgnoreCase("proj") || extension.equalsIgnoreCase("sln"))
            retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_vcproj);
        else 
        	retValue =  context.getResources().getDrawable(R.drawable.ic_fmd_default);
        return retValue;
    }
    
    
    /**
     * Uses the application context so every caller shares the same default preferences file;
     * commit writes synchronously before returning.
     */
    public static void setFmdFolder(Context context, String folderId)
    {
        SharedPreferences sharedPfr = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPfr.edit();
        editor.putString(m_fmdFolderSharedPreferenceKey, folderId);
        editor.commit();
        
    }

    

    /**
     * Returns an empty string when no folder id has been saved.
     */
    public static String getFmdFolder(Context context)
    {
        SharedPreferences sharedPfr = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPfr.getString(m_fmdFolderSharedPreferenceKey, "");
    }
    
    public static void setActiveDataAccount(Context context, int dataAccountId)
    {
    	SharedPreferences sharedPfr = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    	SharedPreferences.Editor editor = sharedPfr.edit();
    	editor.putInt(m_fmdActiveDataAccountKey, dataAccountId);
    	editor.commit();
    }
    
    /**
     * Returns -1 when no account id has been saved, so callers must treat -1 as "none".
     */
    public static int getActiveDataAccount(Context context){
    	SharedPreferences sharedPfr = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    	return sharedPfr.getInt(m_fmdActiveDataAccountKey, -1);
    }

    /**
     * A null dialog makes this a no-op; otherwise dataUIParams must be non-null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void configureProgressDialog(DialogInterface.OnCancelListener onCancelListener, ProgressDialog pd, DataUIParams dataUIParams)
    {
        if(pd != null)
        {
            // Bar mode puts the text in the title and clears the number format, hiding the "x/y"
            // counter under the bar; setProgressNumberFormat needs API 11, hence the TargetApi
            // annotation.
            if(dataUIParams.progressType == TaskParamsBuilder.ProgressType.PROGRESS_BAR_WITHIN_PROGRESS_DIALOG)
            {
                pd.setProgressNumberFormat(null);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setIndeterminate(false);
                pd.setTitle(dataUIParams.message);
            }
            else if(dataUIParams.progressType == TaskParamsBuilder.ProgressType.PROGRESS_DIALOG)
            {
                pd.setMessage(dataUIParams.message);
            }
            // Applied for every progress type, including types matched by neither branch above,
            // which get only these two settings.
            pd.setCancelable(dataUIParams.isTaskCancellable);
            pd.setOnCancelListener(onCancelListener);
        }
    }
    
    public static String getFormattedDate(final DataItem dataItem)
    {
        String formattedDate = "";
        String encodedDate = null;
        if(dataItem != null)
        {
            // Folders show their progenyeditdate and files their creationdate; any other DataItem
            // subtype keeps an empty string.
            if(dataItem instanceof FolderDataItem)
            {
                encodedDate = dataItem.progenyeditdate;
            }
            else if(dataItem instanceof FileDataItem)
            {
                encodedDate = dataItem.creationdate;
            }
            if (encodedDate != null)
            {
                SimpleDateFormat dateformat = new SimpleDateFormat(m_fmdCreationDateFormat);
                try {
                    // A parse failure is only logged, so the method returns "" rather than
                    // throwing.
                    formattedDate = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG, Locale.getDefault()).format(dateformat.parse(encodedDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return formattedDate;
    }
    
    /**
     * The input must end in "Z" and include milliseconds; the Z is swapped for "+0000" because the
     * Z pattern letter reads a numeric offset, so ".123Z" is parsed as ".123+0000", which is UTC.
     */
    public static Date parseISO8601Date(String date) throws ParseException {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    	if(!date.endsWith("Z")){
    		// The error offset points at the last character, where the "Z" was expected.
    		throw new ParseException("Invalid date format", date.length() - 1);
    	}
    	return sdf.parse(date.substring(0, date.length() - 1)+"+0000");
    }
    
    public static String getFormattedName(final DataItem dataItem)
    {
        String formattedName = "";   
        if (dataItem != null)   
            formattedName = dataItem.getCreatorLName() + " " + dataItem.getCreatorFName();
        return formattedName;
    }
    
    /**
     * A size of -1 counts as 0; base 1024 is used, so 1536 bytes is 0.0015 MB, below 1, and prints
     * "1.50 KB", while 5242880 bytes prints "5.00 MB"; a null item gives "0.00 KB".
     */
    public static String getFormattedSize(final DataItem dataItem)
    {
        String formattedSize;
        double size = 0;
        if (dataItem != null)
            size = ((dataItem.getSizeInBytes() == -1 ? 0 : dataItem.getSizeInBytes()) / (1024.0 * 1024.0));
        
        if(size < 1)
        {
            size = ((dataItem == null || dataItem.getSizeInBytes() == -1 ? 0 : dataItem.getSizeInBytes()) / 1024.0);
            formattedSize = m_fmdNumberFormater.format(size) + m_fmdKB;
        }
        else 
        {
            formattedSize = m_fmdNumberFormater.format(size) + m_fmdMB;
        }
        
        return formattedSize;
    }
    
    public static String getFormattedPermissions(final DataItem dataItem)
    {
        String formattedPermissions = "";
        if (dataItem != null)
        {
            // Upload permission alone, or neither permission, leaves the string empty.
            if(dataItem.canDownload() && dataItem.canUpload()) 
                formattedPermissions = m_fmdReadAndWritePermission;
            else if(dataItem.canDownload()) 
                formattedPermissions = m_fmdReadOnlyPermission;
        }
        return formattedPermissions;
    }
    
    /**
     * Reads only bits 0 to 31, so higher bits are dropped; a set bit 31 makes the result negative,
     * and {0, 3} gives 9.
     */
    public static int BitSetToInt(BitSet bitSet)
    {
        int bitInteger = 0;
        for(int i=0; i < 32; i++)
            if(bitSet.get(i))
                bitInteger |= (1 << i);
        return bitInteger;
    }

    /**
     * Inverse of BitSetToInt for any int: -1 sets all 32 bits and 9 sets bits 0 and 3.
     */
    public static BitSet IntToBitSet(int integer)
    {
        BitSet bitSet = new BitSet(32);
        for(int i=0; i < 32; i++)
            if((integer & (1 << i)) == (1 << i))
                bitSet.set(i);
        return bitSet;
    }
    
    /**
     * dataAccount must be non-null; if both names are null or empty the result is "".
     */
    public static String getCurrentUserFormattedName(final DataAccount dataAccount)
    {
        String formattedName = "";
        String fname = dataAccount.getUserFirstName();
        String lname = dataAccount.getUserLastName();
        if(!Util.isNullOrEmptyString(fname) ||
           !Util.isNullOrEmptyString(lname))
        {
            fname = capitalize(fname,null);
            lname = capitalize(lname,null);

            // first name followed by the initial of the last name
            if(!Util.isNullOrEmptyString(lname))
                fname = fname + Character.valueOf(lname.charAt(0)).toString();
            formattedName = fname;
        }
        return formattedName;
    }

    /**
     * Title-cases only the first character after each delimiter and leaves the rest untouched, so
     * "mary ann" becomes "Mary Ann" and "mcDONALD" becomes "McDONALD"; null or empty input is
     * returned as is, and an empty delimiter array returns the string unchanged.
     */
    private static String capitalize(String str, char[] delimiters)
    {
        int delimLen = (delimiters == null ? -1 : delimiters.length);
        if (str == null || str.length() == 0 || delimLen == 0)
        {
            return str;
        }
        int strLen = str.length();
        StringBuffer buffer = new StringBuffer(strLen);
        boolean capitalizeNext = true;
        for (int i = 0; i < strLen; i++)
        {
            char ch = str.charAt(i);

            if (isDelimiter(ch, delimiters))
            {
                buffer.append(ch);
                capitalizeNext = true;
            }
            else if (capitalizeNext)
            {
                buffer.append(Character.toTitleCase(ch));
                capitalizeNext = false;
            }
            else
            {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * <p>Is the character a delimiter.</p>
     * 
     * @param ch the character to check
     * @param delimiters the delimiters
     * @return true if it is a delimiter
     */
    private static boolean isDelimiter(char ch, char[] delimiters) 
    {
        // With no delimiter array, any Unicode whitespace counts as a word break.
        if (delimiters == null) 
        {
            return Character.isWhitespace(ch);
        } 
        else 
        {
            int isize = delimiters.length;
            for (int i = 0; i < isize; i++) 
            {
                if (ch == delimiters[i]) 
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Date.toString uses the device's default time zone and its fixed English layout, not the
     * user's locale.
     */
    public static String millisecToDate(long timeinMillies)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeinMillies);
        return cal.getTime().toString();
    }

    /**
     * title must be non-null; a title of 40 characters or more is cut to 40 and given "...", so
     * the result is 43 characters and an exactly 40-character title gains the ellipsis too.
     */
    public static String formatBuilderTitletext(String title)
    {
        String customTitle;
        if (title.length() >= m_stringSplitLimit)
        {
            customTitle = new String(title.substring(0, m_stringSplitLimit));
            customTitle = customTitle + ELLIPSES;
        }
        else
        {
            customTitle = title;

        }
        return customTitle;
    }

    public static String getFormattedFmdFolderName(Context context, DataAccount dataAccount)
    {
        String firstName = dataAccount.getUserFirstName();
        String lastName = dataAccount.getUserLastName();
    	
        String resultStr;
        firstName = capitalize(firstName,null);
        lastName = capitalize(lastName,null);
        
        boolean isFirstNameEmpty = TextUtils.isEmpty(firstName);
        boolean isLastNameEmpty = TextUtils.isEmpty(lastName);
        
        // Both names present use the two-argument format string, first name then last; both empty
        // use the default text; exactly one present uses the one-argument format with whichever
        // name exists.
        if(!isFirstNameEmpty && !isLastNameEmpty)
        {
            String formatStr = context.getString(com.pelvaro.Receiver.R.string.strFmdHomeFolderFormat);
            resultStr = String.format(formatStr,firstName,lastName);
        }
        else if(isFirstNameEmpty && isLastNameEmpty) 
        {
            resultStr = context.getString(com.pelvaro.Receiver.R.string.strFmdHomeFolderDefault);
        }
        else
        {
            String formatStr = context.getString(com.pelvaro.Receiver.R.string.strFmdHomeFolderFormat1);
            resultStr = String.format(formatStr, (isFirstNameEmpty?lastName:firstName));
        }
        return resultStr;
    }

}
