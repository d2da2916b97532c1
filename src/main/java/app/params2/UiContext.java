/*
 * Groups an Android context, a layout inflater, a prompt response and a repository listener so
 * that UI code can receive them as one object. All four fields are final and are returned
 * unchanged by the getters.
 */
package app.params2;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.PromptResponse;
import com.pelvaro.client.Receiver.contracts.RepositoryListener;

public final class UiContext
{
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Holds the prompt response passed in as promptParams, which getParams returns.
     */
    private final PromptResponse mParams;
    private final RepositoryListener mResponseParams;

    public UiContext(Context context, LayoutInflater layoutInflater, PromptResponse promptParams, RepositoryListener responseParams)
    {
        mParams = promptParams;
        mContext = context;
        mLayoutInflater = layoutInflater;
        mResponseParams = responseParams;
    }

    public Context getContext()
    {
        return mContext;
    }

    public RepositoryListener getResponseParams()
    {
        return mResponseParams;
    }

    public LayoutInflater getLayoutInflater()
    {
        return mLayoutInflater;
    }

    public PromptResponse getParams()
    {
        return mParams;
    }
}
