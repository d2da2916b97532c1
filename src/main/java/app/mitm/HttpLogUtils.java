/*
 * Debug-logs Apache HttpClient requests and responses: the request or status line, every header
 * and, when Helper.v() returns true, the fields of the HttpParams object. Header values are also
 * printed only when Helper.v() is true. Otherwise each header appears by name with "..." in place
 * of its value. Both methods follow the same steps and wrap their output in START and END markers,
 * so lines from one message can be grouped in the log.
 */
package app.mitm;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;

import java.lang.reflect.Field;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.params.HttpParams;

import app.cert.Logger2;

public abstract class HttpLogUtils {

    private static Logger2 logger = Logger2.getInstance();

    public static void logRequest(HttpRequest request) {
        logger.debug("MVPN-MITM-HttpUtils", "--------Request START--------");
        logger.debug("MVPN-MITM-HttpUtils", "Request status = " + request.getRequestLine());

        Header[] headers = request.getAllHeaders();


        for (Header header : headers) {
            if (Helper.v())
                logger.debug("MVPN-MITM-HttpUtils", "Header: " + header.getName() + " = " + header.getValue());
            else
                logger.debug("MVPN-MITM-HttpUtils", "Header: " + header.getName() + " = ...");

        }

        if (Helper.v()) {
            HttpParams params = request.getParams();

            // getDeclaredFields reads only the fields declared on the concrete params class, not
            // inherited ones, and each value is printed through string concatenation.
            Field[] property = params.getClass().getDeclaredFields();

            for (int i = 0; i < property.length; i++) {
                // setAccessible lets private fields be read; a failing read is logged and the loop
                // moves on to the next field.
                property[i].setAccessible(true);

                try {
                    logger.debug("MVPN-MITM-HttpUtils", "Param: " + property[i].getName() + " = " + property[i].get(params) + "\n");
                } catch (IllegalAccessException iae) {
                    logger.errorWithThrowable("MVPN-MITM-HttpUtils", "Illegal access", iae);
                } catch (IllegalArgumentException ilae) {
                    logger.errorWithThrowable("MVPN-MITM-HttpUtils", "Illegal argument", ilae);
                }
            }
        }

        logger.debug("MVPN-MITM-HttpUtils", "--------Request END--------");
    }

    public static void logResponse(HttpResponse response) {
        // The status line is logged here and again after the START marker.
        logger.debug("MVPN-MITM-HttpUtils", response.getStatusLine().toString());
        logger.debug("MVPN-MITM-HttpUtils", "--------Response START --------");
        logger.debug("MVPN-MITM-HttpUtils", "Response status = " + response.getStatusLine());

        Header[] headers = response.getAllHeaders();

        for (Header header : headers) {
            if (Helper.v())
                logger.debug("MVPN-MITM-HttpUtils", "Header: " + header.getName() + " = " + header.getValue());
            else
                logger.debug("MVPN-MITM-HttpUtils", "Header: " + header.getName() + " = ...");
        }

        if (Helper.v()) {
            HttpParams params = response.getParams();

            Field[] property = params.getClass().getDeclaredFields();

            // Same reflective field dump as in logRequest, labelled "Field Name" instead of
            // "Param".
            for (int i = 0; i < property.length; i++) {
                property[i].setAccessible(true);

                try {
                    logger.debug("MVPN-MITM-HttpUtils", "Field Name: " + property[i].getName() + " = "
                            + property[i].get(params) + "\n");
                } catch (IllegalAccessException iae) {
                    logger.errorWithThrowable("MVPN-MITM-HttpUtils", "Illegal access", iae);
                } catch (IllegalArgumentException ilae) {
                    logger.errorWithThrowable("MVPN-MITM-HttpUtils", "Illegal argument", ilae);
                }
            }
        }

        logger.debug("MVPN-MITM-HttpUtils", "--------Response END --------");
    }
}
