/*
 * Holds a page of conversations. The list is null when the fetch was refused.
 */
package app.core.data.model;

import java.util.List;

public class ConversationBox {
  public List<Conversation> conversations;
}
