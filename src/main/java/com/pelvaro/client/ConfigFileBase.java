package com.pelvaro.client;

import android.content.Context;

import com.pelvaro.client.util.ValueHolder;

import java.io.File;

/**
 * ConfigFile as ReceiverConfigFile uses it: the file is named relative to the app's files folder
 * (an absolute name, or no context, takes the name as a path), loadConfig applies the values and
 * describe gives the configuration as a string.
 */
public abstract class ConfigFileBase extends ConfigFile
{
    public ConfigFileBase(Context ctx, String fileName, boolean useIncomingNewlineSetting)
    {
        super(ctx == null || fileName.startsWith("/") ? fileName : new File(ctx.getFilesDir(), fileName).getPath(), false);
    }

    protected abstract void loadConfig();

    public abstract String describe();

    @Override
    protected void ApplyConfig()
    {
        loadConfig();
    }

    @Override
    public String GetConfigAsString()
    {
        return describe();
    }

    protected boolean getInteger(String name, ValueHolder<Integer> value)
    {
        return getInt(name, value);
    }

    protected boolean getIntegerSetting(String name, ValueHolder<Integer> value)
    {
        return getInt(name, value);
    }
}
