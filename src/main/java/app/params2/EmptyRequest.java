/*
 * A use-case request with no data, for use cases that take no input.
 */
package app.params2;

import com.pelvaro.client.Receiver.usecases.UseCase;

public class EmptyRequest implements UseCase.UseCaseRequest
{

}
