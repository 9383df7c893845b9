/*
 * Fetches the given export link, with a session required, and turns the response text into export
 * links through Utils.parseExportLinks. The class implements neither XMLWebAction nor
 * JSONWebAction, so the inherited handleContent hands back the raw text unchanged.
 */
package ca.raldaro.renririx.api.impl.action;

import ca.raldaro.renririx.Utils;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;

public class GetExportLinks extends BaseWebAction
{
    private String exportLink = null;

    public GetExportLinks(ExecutionContext context, String exportLink)
    {
        super(context);

        this.exportLink = exportLink;
    }

    public String getURLPath()
    {
        return exportLink;
    }

    public boolean authenticationRequired()
    {
        return true;
    }

    public Object handleContent(String content) throws APIException
    {
        // The cast holds only while no XML or JSON handler interface is added.
        String result = (String)super.handleContent(content);

        try
        {
            return Utils.parseExportLinks(result);
        }
        catch (Exception e)
        {
            throw new APIException(e.toString());
        }
    }

    /**
     * Skips the base URL, so exportLink goes to the connection as given, with any extra connection
     * info still appended by execute.
     */
    protected String buildURLPath()
    {
        return getURLPath();
    }
}
