/*
 * Checks a media token for a resource by posting both, each Base64-encoded, as a form to a
 * validator service, on the AsyncTask background thread. The result is null when the service
 * answers HTTP 200, the response body text for any other status, and a fixed message when anything
 * throws, including fewer than two parameters.
 */
package com.prinoza.firetv.sso;

import android.os.AsyncTask;

import com.adobe.adobepass.accessenabler.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class MediaTokenValidatorTask extends AsyncTask<String, Void, String> {

    protected String doInBackground(String... params) {
            try {
                    // Parameters are positional: the resource first, then the media token.
                    String resource = params[0];
                    String mediaToken = params[1];

                    HttpClient client = new DefaultHttpClient();
                    HttpPost post = new HttpPost(
                                    "https://sp.auth.adobe.com/tvs/v1/validate");
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    pairs.add(new BasicNameValuePair("mediaToken", Utils
                                    .base64Encode(mediaToken.getBytes())));
                    pairs.add(new BasicNameValuePair("resource", Utils.base64Encode(resource
                                    .getBytes())));
                    post.setEntity(new UrlEncodedFormEntity(pairs));

                    HttpResponse response = client.execute(post);
                    // Success is signalled by null, so a caller must treat any non-null string as
                    // a failure description.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            return null;
                    }
                    InputStream is = response.getEntity().getContent();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                    }
                    // The body bytes are decoded with the platform default charset.
                    return new String(bos.toByteArray());
            } catch (Exception e) {
                    return "problem interacting with validator service";
            }
    }
}
