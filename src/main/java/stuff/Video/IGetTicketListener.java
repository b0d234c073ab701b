package stuff.Video;

import org.json.JSONArray;

/**
 *         IGetTicketListener
 *         <p/>
 *         Handles ticket download status
 *
 */
public interface IGetTicketListener
{
    /**
     * Only called with a non-empty tickets array.
     */
    void successfullyGetTicket(JSONArray ticketArray);

    void failedToGetTicket(String response);

    void failedToGetTicketGetProduct();
}
