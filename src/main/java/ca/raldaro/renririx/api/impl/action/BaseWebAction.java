package ca.raldaro.renririx.api.impl.action;

import ca.raldaro.renririx.PMPELogger;
import ca.raldaro.renririx.Utils;
import ca.raldaro.renririx.adapter.ConnectionAdapter;
import ca.raldaro.renririx.adapter.JSONAdapter;
import ca.raldaro.renririx.adapter.JSONAdapterObject;
import ca.raldaro.renririx.adapter.XMLDocumentAdapter;
import ca.raldaro.renririx.api.APIException;
import ca.raldaro.renririx.api.ExecutionContext;
import ca.raldaro.renririx.api.impl.JSONWebAction;
import ca.raldaro.renririx.api.impl.WebAction;
import ca.raldaro.renririx.api.impl.WebPostAction;
import ca.raldaro.renririx.api.impl.XMLWebAction;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.InputSource;

/**
 * Base for every web action. Subclasses pick the request method and result parsing by interface:
 * WebPostAction makes a POST, and XMLWebAction or JSONWebAction chooses the parser.
 */
public abstract class BaseWebAction implements WebAction
{
    private static final String TAG = BaseWebAction.class.getName();

    protected ExecutionContext               context         = null;

    /**
     * Constructs a new WebAction.
     * 
     * @param context
     *            The context of this execution.
     */

    public BaseWebAction(ExecutionContext context)
    {
        this.context = context;
    }

    /**
     * Method was kept general to allow the concrete class to get results as it
     * wants, not getResults() implementation.
     */

    public Object execute() throws APIException
    {
        // Verify that the requirements are set if needed

        if (authenticationRequired())
        {
            PMPELogger.getInstance().info(TAG, "Authentication required: " + authenticationRequired());

            // Only null is rejected here. An empty string passes this check despite the message.
            if (context.getSessionId() == null) throw new APIException("Session ID was empty");
            if (context.getSessionPassword() == null) throw new APIException("Session password was empty");
        }

        // Get things ready

        ConnectionAdapter connectionAdapter = context.getConnectionAdapter();
        // The request method is decided by the runtime type, so a subclass becomes a POST just by
        // implementing WebPostAction.
        boolean isPostRequest = WebPostAction.class.isAssignableFrom(this.getClass());
        String path = buildURLPath();

        // Is there an existing connection we should append?
        String extraConnectionInfo = connectionAdapter.getExtraConnectionInfo();
        // Appended after the path is built, so whatever the adapter returns must already carry its
        // own separator.
        if (extraConnectionInfo != null) path += extraConnectionInfo;

        PMPELogger.getInstance().info(TAG, "Post request: " + isPostRequest + " for url: " + path);

        // Communicate with the web service

        InputStream in = null;
        OutputStream out = null;
        try {

            // Open the connection

            connectionAdapter.connect(path, isPostRequest);

            // Set the specific headers for the connection

            PMPELogger.getInstance().info(TAG, "User-Agent: " + context.getRenriRixUserAgent());
            connectionAdapter.setRequestProperty("User-Agent", context.getRenriRixUserAgent());

            // Send any content that needs to be posted to the server

            if (isPostRequest)
            {
                String params = ((WebPostAction)this).getRequestPayload();
                // The byte length is taken after UTF-8 encoding so Content-Length counts bytes,
                // not characters. getRequestPayload must therefore never return null, because
                // getBytes would fail before the null check below.
                byte[] bytes = params.getBytes("UTF-8");

                // Headers are set before getOutputStream, since a connection cannot take headers
                // once its body has been opened.
                connectionAdapter.setRequestProperty("Content-Type", ((WebPostAction)this).getContentType());
                connectionAdapter.setRequestProperty("Content-Length", "" + bytes.length);

                out = connectionAdapter.getOutputStream();

                if (params != null)
                {
                    // The payload may hold session credentials, so only its size is logged
                    PMPELogger.getInstance().info(TAG, "Writing out request: " + bytes.length + " bytes");
                    out.write(bytes);
                    out.flush();

                    // Called only after the body is flushed, and only when a payload was written.
                    connectionAdapter.finishOutput();
                }
            }

            // Get the results

            in = connectionAdapter.getInputStream();

            // The whole response is read into memory before parsing, so it is also logged in full.
            String input = Utils.read(in);

            PMPELogger.getInstance().info(TAG, "Results: " + input);

            return handleContent(input);
        }
        catch (FileNotFoundException ex)
        {
            // A missing resource is reported with its own code, 222, so callers can tell it apart
            // from other I/O failures.
            throw new APIException(222, ex.toString());
        }
        catch (IOException ex)
        {
            throw new APIException(ex.toString());
        }
        catch (APIException ex)
        {
            // The handlers' APIExceptions pass through as they are, so the server's error code
            // survives.
            throw ex;
        }
        catch (Exception ex)
        {
            // Any other failure, including runtime errors from parsing, still reaches the caller
            // as an APIException.
            ex.printStackTrace();
            throw new APIException(ex.toString());
        }
        finally
        {
            // Runs on success and on every failure path. Either stream may still be null here, for
            // example for a GET or when connect failed.
            Utils.closeStreams(in, out, connectionAdapter);
        }
    }

    /**
     * Provides the default implementation of whether authentication information
     * needs to the provided or not. This method provides a default behavior as
     * well as making easy to change this behavior. The default behavior is to
     * return false. execute() will only check if a session id and session
     * password are set if this method returns true.
     * 
     * @return true if a session id and session password are expected to be set.
     */

    public boolean authenticationRequired()
    {
        // Actions that send session credentials override this to return true so execute() checks
        // them first.
        return false;
    }

    /**
     * Handles the content received and organizes it using the handlers provided
     * by the concrete BaseWebAction implementations.
     * 
     * @param content
     *            The content received.
     * @return The prepared content.
     * @throws APIException
     */

    public Object handleContent(String content) throws APIException
    {

        // If the action implements neither the XML nor the JSON interface, the raw response text
        // is returned unchanged.
        Object results = content;

        try
        {
            if (XMLWebAction.class.isAssignableFrom(this.getClass()))
            {
                results = handleXML(content);
            }
            else if (JSONWebAction.class.isAssignableFrom(this.getClass()))
            {
                results = handleJSON(content);
            }
        }
        catch (APIException e)
        {
            // APIExceptions pass through as they are so their error codes survive. Only other
            // exceptions are wrapped.
            throw e;
        }
        catch (Exception e)
        {
            throw new APIException(e.toString());
        }

        return results;
    }

    /**
     * Handles the XML content.
     */

    private Object handleXML(String content) throws APIException
    {
        Object results = null;

        try
        {
            BasicDocumentHandler handler = ((XMLWebAction)this).getDocumentHandler();

            XMLDocumentAdapter xmlAdapter = context.getXMLDocumentAdapter();

            // The parser reads bytes, so the text is encoded back to UTF-8 before parsing.
            ByteArrayInputStream bin = new ByteArrayInputStream(content.getBytes("UTF-8"));

            xmlAdapter.parse(new InputSource(bin), handler);

            // Read only after parse returns, when the handler has seen the whole document.
            results = handler.getResults();
        }
        catch (APIException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new APIException(e.toString());
        }

        return results;
    }

    /**
     * Handles JSON.
     */

    private Object handleJSON(String content) throws APIException
    {
        Object results = null;

        try
        {
            JSONAdapter jsonAdapter = context.getJSONAdapter();

            JSONAdapterObject jsonAdapterObject = jsonAdapter.parse(content);

            results = ((JSONWebAction)this).handleJSONObject(jsonAdapterObject);
        }
        catch (APIException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new APIException(e.toString());
        }

        return results;
    }

    /**
     * Builds the URL path. We need to GUARANTEE there is only ONE separator.
     * 
     * @return The URL.
     */

    protected String buildURLPath()
    {
        String urlPath = getURLPath();
        String baseUrl = context.getBaseUrl();

        String url = null;

        // Prevents a doubled or missing slash at the join: "/a.php" and "a.php" both give base +
        // "/a.php". A base URL ending in "/" is not trimmed.
        if (urlPath.startsWith("/")) url = baseUrl + urlPath;
        else url = baseUrl + "/" + urlPath;

        return url;
    }

    /**
     * Provides the path where the HTTP query must point to (for example,
     * /mobile/myrecords.php). This is used to build up the full path or URL
     * that will be used to make the request.
     * 
     * @return The path where the HTTP query must point to.
     */

    public abstract String getURLPath();

    // Free text in a form body (feedback, flagged notes, search text, titles and artists) passes
    // here. Keeps ASCII letters and digits, writes every other byte of the UTF-8 text as %XX
    protected String urlEncode(String rawData)
    {
        String ret=null;
        if(rawData!=null)
        {
        	StringBuffer tmp = new StringBuffer();
        	try
        	{
        		// The body is sent as UTF-8, so a char outside ASCII goes out as its UTF-8 bytes,
        		// e.g. 0x20AC gives "%e2%82%ac".
        		byte[] input = rawData.getBytes("UTF-8");
        		for(int i=0;i<input.length;i++)
        		{
        			int c = input[i] & 0xFF;
        			// The three ranges are '0'-'9', 'A'-'Z' and 'a'-'z'. Even space and '-' are
        			// escaped.
        			if((c>=0x30 && c<=0x39) || (c>=0x41 && c<=0x5A) || (c>=0x61 && c<=0x7A))
        				tmp.append((char)c);
        			else
        			{
        				tmp.append("%");
        				// Pads single hex digits, so a tab (0x09) becomes "%09" and not "%9".
        				// Hex digits come out lower case.
        				if(c<=0x0F)
        					tmp.append("0");
        				tmp.append(Integer.toHexString(c));
        			}
        		}
        	}
        	catch(Exception e){}
        	ret = tmp.toString();
        }
        return ret;
    }

}
