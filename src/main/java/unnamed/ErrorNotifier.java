/*
 * Builds a MilatroError from a code and a message and passes it to the given listener's onError.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class ErrorNotifier
{
    public static void notifyError(int errorCode, String message, StatusListener listener)
    {
        listener.onError(new MilatroError(errorCode, message));
    }
}
