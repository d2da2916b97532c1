package importing;

import android.content.Context;

import com.pelvaro.client.Receiver.repository.softtoken.asynctasks.RSATokenImportTask;
import com.pelvaro.client.Receiver.usecases.UseCase;

/**
 * A soft token to import: where its data is (a content or http URI, as tokenSource says) and the
 * password that protects it.
 */
public class ImportRequest implements UseCase.UseCaseRequest {
    public final Context context;
    public final String location;
    public final String password;
    public final RSATokenImportTask.TokenSource tokenSource;

    public ImportRequest(Context context, String location, String password, RSATokenImportTask.TokenSource tokenSource) {
        this.context = context;
        this.location = location;
        this.password = password;
        this.tokenSource = tokenSource;
    }
}
