/*
 * Keeps tokens in the SQLite table "tokens" and exposes them through the TokenStore interface,
 * delegating row conversion, seed encryption and integrity checks to TokenMapper. Every public
 * method locks on the class object, so all instances share one lock, and each call opens the
 * writable database through the helper, runs one statement or one transaction, then closes the
 * cursor and the helper in a finally block. SQLException is turned into DatabaseException. Methods
 * taking a serial number first require 1 to 12 ASCII digits. The constructor must finish first: it
 * builds the helper, key provider and mapper that every method uses.
 */
package com.rsa.securidlib.android.deviceid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.Token;
import com.rsa.securidlib.tokenstorage.TokenStore;

import java.util.Enumeration;
import java.util.Vector;

public class SqliteTokenStore implements TokenStore
{
     
    /**
     * Obtained from TokenDatabaseHelper.getInstance, so stores made from the same context may
     * share it; closing it in one method's finally affects every holder.
     */
    private TokenDatabaseHelper dbHelper; 
    private SQLiteDatabase database;
    private DeviceIdStore2 keyProvider;
    /**
     * Held in a field rather than a local so the finally blocks can release it through closeCursor
     * whether or not the query succeeded.
     */
    private Cursor cursor;
    private TokenMapper mapper;
    
    @Override
    public Token getToken(Object arg0) throws InvalidParameterException,
            TokenNotFoundException, DatabaseException, EncryptFailException,
            DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException
    {
        synchronized(SqliteTokenStore.class)
        {
            Token rc = null;
            
            // Serial numbers must be 1 to 12 digits, for example "000123456789" passes while
            // "12-34" or a 13-digit string throws before the database is touched.
            if (null == arg0 || arg0.toString().length() > 12 || arg0.toString().length() == 0 || ! isDigits(arg0.toString()) )
            {
                throw new InvalidParameterException();
            }
    
            try 
            {
    
                if (null == dbHelper)
                    throw new DatabaseException ();
    
                
                database = dbHelper.getWritableDatabase();
                if (null == database)
                    throw new DatabaseException ();
                
                String whereClause = TokenColumn.SERIAL_NUMBER.getColumnName() + "=?" ;
                String[] whereArgs = {arg0.toString()};
                // The serial is bound as a ? argument, not spliced into the clause; the null
                // projection returns every column, which TokenMapper reads by fixed index.
                cursor = database.query( "tokens", null, whereClause, whereArgs, null, null, null);
                
                if (null == cursor)
                    throw new DatabaseException ();
                
                // TokenNotFoundException is not an SQLException, so it passes through the catch
                // unchanged while the finally block still closes the cursor and helper.
                if(cursor.getCount() == 0)
                    throw new TokenNotFoundException();
                
                // fromCursor rejects a cursor that sits before the first row, so it must be moved
                // first; if several rows share the serial, only the first is returned.
                cursor.moveToFirst();
                
                rc= mapper.fromCursor(cursor);
                
            }catch(SQLException e){
                throw new DatabaseException();
            }
            finally{
                // The cursor is closed before the helper so it is not left open over a closed
                // database.
                closeCursor();
                if(dbHelper != null)
                    dbHelper.close();
            }
            return rc;
        }
    }
    private void closeCursor(){
        if(cursor != null){
            if( cursor.isClosed() == false){
                cursor.close();  
            }
            cursor = null;
        }    
    }
    
 
    @Override
    public Enumeration listTokens() throws InvalidParameterException,
            DatabaseException, EncryptFailException, DecryptFailException,
            CryptoInitializationException, DeviceIDInaccessibleException
    {
        synchronized(SqliteTokenStore.class)
        {
            Vector tmp = new Vector();
            Vector rc = new Vector();
            
            try 
            {
    
                if (null == dbHelper)
                    throw new DatabaseException ();
                 
                database = dbHelper.getWritableDatabase();
                if (null == database)
                    throw new DatabaseException ();
                 
                cursor = database.query( "tokens", null, null, null, null, null, null);
                
                if (null == cursor)
                    throw new DatabaseException ();
                
                // readAll throws InvalidParameterException on an empty cursor, so an empty table
                // is handled here and yields an empty enumeration instead.
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();
                    tmp = mapper.readAll(cursor);
                } else
                    tmp.clear();
            }catch(SQLException e){
                throw new DatabaseException();
            }
            finally{
                closeCursor();
                if(dbHelper != null)
                    dbHelper.close();
            } 
            
            /* Vector of token info objects */
            rc.clear();
            for( int i= 0; i<tmp.size(); i++)
            {
                // Callers get only the info part of each token, never the seed.
                rc.addElement(((Token)tmp.elementAt(i)).getInfo());
            }
            
            /* Discard the tokens in tmp */
            for( int i=0; i<tmp.size(); i++ )
            {
                ((Token)tmp.elementAt(i)).getSeed().destroy();
            }
            // Each seed has been destroyed by now, so the Token objects in tmp must not be used
            // again.
            tmp.clear();
            
            return rc.elements();
        }
    }
    
    
    @Override
    public void addToken(Token token) throws InvalidParameterException,
            DatabaseException, DecryptFailException, EncryptFailException,
            CryptoInitializationException, DeviceIDInaccessibleException
    {
        synchronized(SqliteTokenStore.class)
        {
            if( token == null){
                throw new InvalidParameterException();
            }
            
    
            try 
            {
                if (null == dbHelper)
                    throw new DatabaseException ();
                
                
                ContentValues cv = new ContentValues();
                // Encryption and hashing happen before the database is opened, so a crypto failure
                // throws without touching the table.
                mapper.toContentValues(token, cv);
                long rowID = -1;
                
                database = dbHelper.getWritableDatabase();
                if (null == database)
                    throw new DatabaseException ();
                
                // insert reports failure by returning -1 instead of throwing, hence the explicit
                // check below.
                rowID = database.insert("tokens", null, cv);
                
                if(-1 == rowID)
                    throw new DatabaseException ();
               
                
            } catch(SQLException e){
                throw new DatabaseException();
            } 
            finally{
                if(dbHelper != null)
                    dbHelper.close();
            } 
        }
    }
    
    
    @Override
    public void saveToken(Token token) throws InvalidParameterException,
            DatabaseException, DecryptFailException, EncryptFailException,
            CryptoInitializationException, DeviceIDInaccessibleException
    {
        synchronized(SqliteTokenStore.class)
        {
            if( token == null){
                throw new InvalidParameterException();
            }
            
    
            try 
            {
                if (null == dbHelper)
                    throw new DatabaseException ();
                
                
                ContentValues cv = new ContentValues();
                mapper.toContentValues(token, cv);
                long rowID = -1;
                
                database = dbHelper.getWritableDatabase();
                if (null == database)
                    throw new DatabaseException ();
                
                //lock it
                database.beginTransaction();
                try {
                
                //delete any token which exists
                database.delete("tokens", null, null);
                
                                           
                // Re-reading the table checks that the delete really emptied it; a leftover row
                // aborts the transaction.
                cursor = database.query( "tokens", null, null, null, null, null, null);
                
                if (null == cursor || 0 != cursor.getCount())
                    throw new DatabaseException ();
        
                    
                // On success the table holds exactly this one token; if any step above throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back, so the
                // earlier rows survive.
                rowID = database.insert("tokens", null, cv);
                    
                if(-1 == rowID) 
                    throw new DatabaseException ();
                
                //no exception so far: mark the transaction for commit
                database.setTransactionSuccessful();
                } finally {
                // Must run before the outer finally closes the helper, otherwise the transaction
                // would be left open on a database being closed.
                database.endTransaction();
                }                
            } catch(SQLException e){
                throw new DatabaseException();
            } 
            finally{
                closeCursor();
                if(dbHelper != null)
                    dbHelper.close();
            } 
        }
    }
    
    @Override
    public void removeToken(Object arg0) throws InvalidParameterException,
            TokenNotFoundException, DatabaseException
    {
        synchronized(SqliteTokenStore.class)
        {
            if( null == arg0 || arg0.toString().length() > 12 || arg0.toString().length() == 0 || ! isDigits(arg0.toString()))
            {
                throw new InvalidParameterException();
            }
    
            try 
            {
    
                if (null == dbHelper)
                    throw new DatabaseException ();
                
                
                database = dbHelper.getWritableDatabase();
                if (null == database)
                    throw new DatabaseException ();
                
                int ret = -1; 
                
                String[] whereArgs = {arg0.toString() };
                String whereClause = TokenColumn.SERIAL_NUMBER.getColumnName()+ "=?";
                // delete returns the number of rows removed; every row with this serial goes, and
                // zero rows means the serial was not stored.
                ret = database.delete("tokens", whereClause, whereArgs);
                if (ret == 0)
                    throw new TokenNotFoundException ();
                
            }catch(SQLException e){
                throw new DatabaseException();
            } 
            finally{
                if(dbHelper != null)
                    dbHelper.close();
            } 
        }
    }
    
    @Override
    public void replaceToken(Object arg0, Token arg1)
            throws InvalidParameterException, TokenNotFoundException,
            DatabaseException, EncryptFailException, DecryptFailException,
            CryptoInitializationException, DeviceIDInaccessibleException
    {
        synchronized(SqliteTokenStore.class)
        {
            if(arg1 == null || arg0 == null ||  arg0.toString().length() > 12 || arg0.toString().length() == 0 || ! isDigits(arg0.toString())){
                throw new InvalidParameterException();
            }
            
            try 
            {
                if (null == dbHelper)
                    throw new DatabaseException ();
 
                ContentValues cv = new ContentValues();
                // All columns, including the serial number, are taken from arg1, so the row found
                // by arg0 may end up under a different serial.
                mapper.toContentValues(arg1, cv);
                
                database = dbHelper.getWritableDatabase();
                if (null == database)
                    throw new DatabaseException ();
                
                int ret = -1;
                String whereClause = TokenColumn.SERIAL_NUMBER.getColumnName()+ "=?";
                String[] whereArgs = {arg0.toString()};
                ret = database.update("tokens", cv, whereClause, whereArgs);
                if (0 == ret)
                    throw new TokenNotFoundException ();
                
            }catch(SQLException e){
                throw new DatabaseException();
            } 
            finally{
                if(dbHelper != null)
                    dbHelper.close();
            } 
        }
    }

    /**
     * Compares each encoded byte against '0' to '9'; "0123" gives true, "12a" false. An empty
     * string gives true because the loop never runs, which is why callers test for length 0
     * separately.
     */
    private boolean isDigits(String s) {
        byte[] strBytes = s.getBytes();
        for(int i=0; i< strBytes.length; i++) {
            if( strBytes[i] < (byte)'0' || strBytes[i] > (byte)'9' ){
                return false;
            } 
                
        }
        return true;
    }
    
    public SqliteTokenStore(Context c)throws InvalidParameterException
    {  

        if(c == null){
            throw new InvalidParameterException();
        }
        
        
        // The helper comes from a shared instance while the key provider and mapper are created
        // new for each store.
        dbHelper = TokenDatabaseHelper.getInstance(c);
        keyProvider = new DeviceIdStore2(c);
        mapper = new TokenMapper(c, keyProvider);
        cursor=null;
        // The key provider is registered as the helper's callback before the first
        // getWritableDatabase call, so it is already in place when the database is opened here.
        dbHelper.setCallback(keyProvider);
        dbHelper.getWritableDatabase();
        
    }
}
