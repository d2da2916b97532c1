/*
 * Acts as a VpnService that forwards its work to a class loaded at runtime from a jar in the app's
 * assets. loadVpnClass copies that jar into a private directory, builds a DexClassLoader that
 * shares the app's native library directory and uses the app class loader as parent, and loads the
 * service class once into static fields. Each static helper and onStartCommand calls loadVpnClass
 * first, then calls methods by name through invokeReflective, which rethrows exceptions from
 * inside the target as their own types. onStartCommand creates the delegate instance that onRevoke
 * and onDestroy later use.
 */
package com.pelvaro.vpn.service;

import vpnconfig.VpnConfig;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public class CitrixVpnServiceWrapper extends VpnService
{
    /**
     * Static and shared by all instances; once it is non-null, loadVpnClass returns at once.
     */
    private static DexClassLoader loader;
    /**
     * Delegate created by onStartCommand; onRevoke skips forwarding while it is null.
     */
    private Object service;
    public static Class vpnServiceClass;

    /**
     * Returns null without calling anything if the class was never loaded. getMethod finds only
     * public methods, and static targets are called with a null object. An exception thrown inside
     * the target is rethrown through unwrapInvocationException; lookup or access failures are
     * printed and rethrown.
     */
    private static Object invokeReflective(Object object, String methodName, Class[] argumentType, Object[] arguments)
            throws Exception
    {
        if (vpnServiceClass == null)
        {
            return null;
        }

        try
        {
            Method method = vpnServiceClass.getMethod(methodName, argumentType);
            return method.invoke(object, arguments);
        }
        catch (InvocationTargetException e)
        {
            return unwrapInvocationException(e);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Copies the asset jar to secondaryDexFile. It returns true on success and never returns
     * false, because every IOException becomes a RuntimeException. When
     * SdkCheck.requiresReadOnlyDex is true, the file is opened for writing first and marked
     * read-only afterwards.
     */
    private static boolean copySecondaryDex(Context context, File secondaryDexFile)
    {
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try
        {
            bufferedInputStream = new BufferedInputStream(context.getAssets().open("secondary-vpn.jar"));
            if (!sdk.SdkCheck.requiresReadOnlyDex())
            {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(secondaryDexFile));
                copyStream(bufferedInputStream, bufferedOutputStream, 8192);
            }
            else
            {
                // An existing file may be read-only from an earlier copy, so it is made writable
                // before FileOutputStream tries to open it.
                if (secondaryDexFile.exists())
                {
                    secondaryDexFile.setWritable(true);
                }
                try (FileOutputStream fileOutputStream = new FileOutputStream(secondaryDexFile))
                {
                    // The stream was opened before the permission change, so it keeps write access
                    // and the copy below still succeeds.
                    if(!secondaryDexFile.setReadOnly())
                    {
                        throw new IOException("Cannot set readonly permission to " + secondaryDexFile.getAbsolutePath());
                    }

                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    copyStream(bufferedInputStream, bufferedOutputStream, 8192);
                } catch (IOException e)
                {
                    throw new IOException("Cannot write secondary dex file to " + secondaryDexFile.getAbsolutePath(),
                            e);
                }
            }
            return true;
        }
        catch (IOException e)
        {
            // On failure the output is flushed and closed here; on success copyStream has already
            // closed it.
            try
            {
                if (bufferedOutputStream != null)
                {
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
            }
            catch (IOException closeException)
            {
                closeException.printStackTrace();
            }
            throw new RuntimeException("Exception thrown invoking setVpnService", e);
        }
        finally
        {
            // The input is closed whatever happens, even though copyStream also closes it on
            // success.
            try
            {
                if (bufferedInputStream != null)
                {
                    bufferedInputStream.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized, so concurrent first callers load the class once; after that, calls return
     * without copying the jar again.
     */
    public static synchronized void loadVpnClass(Context context)
    {
        if (loader != null)
        {
            return;
        }

        Context applicationContext = context.getApplicationContext();
        File secondaryFile = new File(applicationContext.getDir("dex", 0), "secondary-vpn.jar");

        copySecondaryDex(applicationContext, secondaryFile);
        File outputFolder = applicationContext.getDir("outdex", 0);
        // The loader's native search path is the directory holding the app's jniinterface library,
        // so classes loaded from the jar can find the same native libraries.
        BaseDexClassLoader dexClassLoader = (BaseDexClassLoader) applicationContext.getClassLoader();
        String libraryPath = new File(dexClassLoader.findLibrary("jniinterface")).getParent();
        loader =
                new DexClassLoader(secondaryFile.getAbsolutePath(), outputFolder.getAbsolutePath(), libraryPath,
                        applicationContext.getClassLoader());
        try
        {
            String className = "com.pelvaro." + "v" + "p" + "n" + "." + "s" + "e" + "r" + "v" + "i" + "c" + "e" + "." +
                    "C" + "i" + "t" + "r" + "i" + "x" + "V" + "p" + "n" + "S" + "e" + "r" + "v" + "i" + "c" + "e";
            vpnServiceClass = loader.loadClass(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException("Exception thrown invoking setVpnService", e);
        }
    }

    /**
     * Passes the key and trust managers to a static method on the loaded class.
     */
    public static void initializeKeyManagers(Context context, KeyManager keyManager, TrustManager trustManager)
    {
        loadVpnClass(context);
        try
        {
            invokeReflective(null, "initializeKeyManagerAndTrustManager", new Class[]{KeyManager.class, TrustManager.class}, new Object[]{keyManager, trustManager});
        }
        catch (Exception e)
        {
            throw new RuntimeException("Exception thrown invoking initializeKeyManagerAndTrustManager", e);
        }
    }

    /**
     * Calls the loaded class's static getConfig and casts the result; any failure, including a
     * ClassCastException, is wrapped in a RuntimeException.
     */
    public static VpnConfig fetchConfig(Context context, byte[] userPreference, String filePath)
    {
        loadVpnClass(context);
        try
        {
            Object config = invokeReflective(null, "getConfig", new Class[]{byte[].class, String.class},
                    new Object[]{userPreference, filePath});
            return (VpnConfig) config;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Exception thrown invoking getConfig", e);
        }
    }

    /**
     * IOException and InvalidParameterException are rethrown unchanged, including ones thrown
     * inside the target, because invokeReflective unwraps them. They must be caught before
     * Exception, since InvalidParameterException is a RuntimeException and the broader catch would
     * otherwise wrap it. All other failures are wrapped.
     */
    public static String fetchConfigurationFile(Context context, String tenant, String cloudEnv,
                                                String sgwServers, String stasServers, String registryPath, String fqdn) throws IOException, InvalidParameterException
    {
        loadVpnClass(context);
        try
        {
            return (String) invokeReflective(null,
                    "getConfigurationFile",
                    new Class[]{android.content.Context.class, String.class, String.class, String.class, String.class, String.class, String.class},
                    new Object[]{context, tenant, cloudEnv, sgwServers, stasServers, registryPath, fqdn});
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (InvalidParameterException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Exception thrown invoking getConfigurationFile", e);
        }
    }

    /**
     * Follows the same rules as fetchConfigurationFile, with only the two server lists as
     * arguments.
     */
    public static String fetchNgsDefaultConfigurationFile(Context context, String sgwServers, String stasServers) throws IOException, InvalidParameterException
    {
        loadVpnClass(context);
        try
        {
            return (String) invokeReflective(null,
                    "getNgsDefaultConfigurationFile",
                    new Class[]{android.content.Context.class, String.class, String.class},
                    new Object[]{context, sgwServers, stasServers});
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (InvalidParameterException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Exception thrown invoking getNgsDefaultConfigurationFile", e);
        }
    }

    /**
     * Never returns normally; the Object return type only lets invokeReflective return its result.
     * It takes the target exception, or the cause when there is none, and rethrows Exceptions and
     * Errors as they are; anything else rethrows the original wrapper.
     */
    private static Object unwrapInvocationException(InvocationTargetException e) throws Exception
    {
        Throwable targetException = e.getTargetException();
        if (targetException == null)
        {
            targetException = e.getCause();
        }

        if (targetException != null)
        {
            targetException.printStackTrace();
        }

        if (targetException instanceof Exception)
        {
            throw (Exception) targetException;
        }
        if (targetException instanceof Error)
        {
            throw (Error) targetException;
        }
        else
        {
            throw e;
        }
    }

    /**
     * Reads until read returns -1, then flushes and closes both streams. Example: a 20000-byte jar
     * with an 8192-byte buffer is read as 8192, 8192 and 3616 bytes.
     */
    private static void copyStream(BufferedInputStream bis, OutputStream outputStream, int bufferSize) throws
            IOException
    {
        byte[] buffer = new byte[bufferSize];

        int read = 0;
        while ((read = bis.read(buffer, 0, bufferSize)) > 0)
        {
            outputStream.write(buffer, 0, read);
        }
        outputStream.flush();
        outputStream.close();
        bis.close();
    }

    /**
     * Forwards destruction to the delegate's no-argument onDestroy; any failure surfaces as a
     * RuntimeException.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            invokeReflective(service, "onDestroy", new Class[]{}, new Object[]{});
        }
        catch (Exception e)
        {
            throw new RuntimeException("Exception thrown invoking onDestroy", e);
        }
    }

    @Override
    public void onRevoke()
    {
        // Only forwards once onStartCommand has created a delegate, and passes this service to it.
        loadVpnClass(this);
        if (service != null)
        {
            try
            {
                invokeReflective(service, "onRevoke", new Class[]{VpnService.class}, new Object[]{this});
            }
            catch (Exception e)
            {
                throw new RuntimeException("Exception thrown invoking onRevoke", e);
            }
        }
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
    {
        // Every start command creates a fresh delegate that replaces the previous one.
        // setVpnService has to run before onStartCommand so the delegate already holds the
        // platform service, and the delegate's result is unboxed as the returned start mode.
        loadVpnClass(this);
        try
        {
            service = vpnServiceClass.newInstance();
            invokeReflective(service, "setVpnService", new Class[]{VpnService.class}, new Object[]{this});
            return (int) invokeReflective(service, "onStartCommand", new Class[]{Intent.class, int.class, int.class},
                    new Object[]{paramIntent, paramInt1, paramInt2});
        }
        catch (Exception e)
        {
            throw new RuntimeException("Exception thrown invoking setVpnService", e);
        }
    }
}
