/*
 * Returns a fixed mask in place of the whole message when masking is on and any secret appears in
 * it, ignoring case.
 */
package garrotec

class LogMasker(private  var provider : SecretProvider) {

    private val MASK = "*********** masked ***********"

    fun mask(logMessage : String) : String {


        if(provider.isEnabled()) {

            for (item in provider.getSecrets()) {
                if (logMessage.contains(item, true)) {
                    return MASK
                }
            }
        }

        return logMessage
    }
}
