/*
 * Forwards a fetched conversation to a wrapped callback after casting the result to Conversation;
 * onError is not overridden, so this class passes no failure on to the wrapped listener.
 */
package unnamed;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;

public final class ConversationCallbackAdapter extends CallbackListener
{
    public final CallbackListener listener;

    public ConversationCallbackAdapter(CallbackListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object object)
    {
        Conversation conversation = (Conversation) object;
        listener.onSuccess(conversation);
    }
}
