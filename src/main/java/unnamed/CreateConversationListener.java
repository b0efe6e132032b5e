/*
 * Receives the result of fetching a newly created conversation. On success it gives the
 * Conversation to the caller's listener, if there is one, and then always broadcasts an INSERT
 * change for it through EventManager. On failure it runs the base handling and then reports a
 * MilatroError built from code, the value given at construction, rather than from the fetch
 * error's own code.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

public final class CreateConversationListener extends CallbackListener
{

    public final int code;
    public final CallbackListener listener;
    public final MilatroClient client;

    public CreateConversationListener(MilatroClient client, int code, CallbackListener listener)
    {
        this.listener = listener;
        this.client = client;
        this.code = code;
    }

    @Override
    public final void onError(MilatroError error)
    {
        super.onError(error);
        if (listener != null)
        {
            listener.onError(new MilatroError(code, "Failed to create a conversation"));
        }
    }

    @Override
    public final void onSuccess(Object object)
    {
        Conversation conversation = (Conversation) object;
        if (listener != null)
        {
            listener.onSuccess(conversation);
        }
        EventManager.notifyChange(client, new MilatroChange(MilatroChange.Type.INSERT, conversation));
    }
}
