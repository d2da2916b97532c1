/*
 * Bundles the input for a use-case request: the user's input, an optional label and extra input,
 * an already detected store, and a flag for whether a duplicated URL should fail. The three
 * constructors fill different subsets of these fields, and any field a constructor skips stays
 * null.
 */
package app.params2;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public final class DetectStoreRequest implements UseCase.UseCaseRequest
{
    private final String mUserInput;
    private String mLabel;
    private String mExtraInput;
    private final Store mDetectedStore;
    private final boolean mShouldWeFailOnDuplicatedURL;

    public DetectStoreRequest(String userInput, Store detectedStore, boolean shouldWeFailForDuplicatedURL)
    {
        mUserInput = userInput;
        mDetectedStore = detectedStore;
        mShouldWeFailOnDuplicatedURL = shouldWeFailForDuplicatedURL;
    }
    /**
     * Delegates first so the final fields are set, then fills the extra input. The label stays
     * null.
     */
    public DetectStoreRequest(String userInput, String extraInput, Store detectedStore, boolean shouldWeFailForDuplicatedURL)
    {
        this(userInput , detectedStore, shouldWeFailForDuplicatedURL);
        mExtraInput = extraInput;
    }

    public DetectStoreRequest(String userInput, String label, String extraInput, Store detectedStore, boolean shouldWeFailForDuplicatedURL)
    {
        mUserInput = userInput;
        mExtraInput = extraInput;
        mLabel = label;
        mDetectedStore = detectedStore;
        mShouldWeFailOnDuplicatedURL = shouldWeFailForDuplicatedURL;
    }

    public Store getDetectedStore()
    {
        return mDetectedStore;
    }

    public String getLabel()
    {
        return mLabel;
    }


    public boolean isFailOnDuplicatedUrl()
    {
        return mShouldWeFailOnDuplicatedURL;
    }

    public String getUserInput()
    {
        return mUserInput;
    }

    /**
     * Prints the user input, the flag and the store, but not the label or extra input. A null
     * detected store makes this throw NullPointerException, because the store's toString is called
     * directly.
     */
    @Override
    public String toString()
    {
        return "Request{" +
        "mUserInput='" + mUserInput + '\'' +
        "mShouldWeFailOnDuplicatedURL=" + mShouldWeFailOnDuplicatedURL +
        ", mDetectedStore=" + mDetectedStore.toString() +
        '}';
    }
}
