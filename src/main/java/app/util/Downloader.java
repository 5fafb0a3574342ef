/*
 * Network and file helpers: opening connections with fixed timeouts and Basic credentials taken
 * from the URL, following redirects by hand, conditional downloads into files, stoppable copying
 * and recursive deletion. openStream and downloadIfModifiedStoppable pass through openConnection
 * and then followRedirects; downloadIfChanged uses openConnection alone. deleteChildren and
 * deleteRecursively call each other to remove a tree depth-first.
 */
package app.util;

import app.stream.EofAwareInputStream;
import lib.shared.config.Constants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

import lombok.SneakyThrows;

public class Downloader {

    /**
     * Lets downloadIfModified reuse the stoppable download with a stopper that never fires.
     */
    private static Stoppable NEVER_STOPPED=new Stoppable() {
        @Override
        public boolean isStopped() { return false; }
    };

    /**
     * Returns false for a null or unlistable dir, and stops at the first child that fails, leaving
     * the rest in place.
     */
    public static boolean deleteChildren(File dir) {
        if(dir==null) return false;
        String[] children=dir.list();
        if(children==null) return false;
        for(int i=0; i<children.length; i++)
            if(!deleteRecursively(new File(dir, children[i])))
                return false;
        return true;
    }

    /**
     * Follows HTTP redirects by hand, at most five, and unwraps bitly.com
     * warning pages.
     */
    private static URLConnection followRedirects(URLConnection c) throws IOException {
        // Kept so that each redirected request repeats the original If-Modified-Since.
        long lastModified=c.getIfModifiedSince();
        boolean followRedirect;
        int count=0;
        do {
            // Automatic redirects are turned off so the 3xx response reaches the check below.
            if(c instanceof HttpURLConnection)
                ((HttpURLConnection) c).setInstanceFollowRedirects(false);
            // Opening the stream sends the request; HttpURLConnection throws here for error
            // statuses of 400 and above.
            Closeable closeable=c.getInputStream();
            followRedirect=false;
            if(c instanceof HttpURLConnection) {
                HttpURLConnection h=(HttpURLConnection) c;
                int responseCode=h.getResponseCode();
                // Redirect codes 300 to 307, except 304 Not Modified and the unused 306.
                if(
                    responseCode>=HttpURLConnection.HTTP_MULT_CHOICE && responseCode<=307 &&
                    responseCode!=306 && responseCode!=HttpURLConnection.HTTP_NOT_MODIFIED
                ) {
                    URL baseUrl=h.getURL();
                    String toLocation=h.getHeaderField("Location");
                    // The old connection and stream are released before the next one is opened.
                    h.disconnect();

                    if(closeable!=null)
                    try { closeable.close();
                    } catch(IOException e) { }
                    String toUrl=null;
                    URL url=null;
                    if(toLocation!=null) {
                        // A relative Location is resolved against the URL that answered.
                        url=new URL(baseUrl, toLocation);
                        // The warning page carries the real target in its "url" query parameter.
                        if("bitly.com".equals(url.getHost()) && "/a/warning".equals(url.getPath())) {
                            toUrl=null;
                            String q=url.getQuery();
                            if(q!=null) {
                                String target=URLEncoder.encode("url", Constants.ENCODING);
                                int start=0, value, amp;
                                boolean matched, more=true;
                                while(more) {
                                    amp=q.indexOf('&', start); if(amp==-1) { amp=q.length(); more=false; }
                                    value=q.indexOf('=', start); if(value>amp || value==-1) value=amp;
                                    if((value-start)==target.length()) matched=q.regionMatches(start, target, 0, target.length()); else matched=false;
                                    if(matched) {
                                        // A bare "url" with no '=' gives an empty target, which
                                        // resolves to the warning page's own URL.
                                        if(value==amp) { toUrl=""; break; } else {
                                            toUrl=URLDecoder.decode(q.substring(value+1, amp), Constants.ENCODING);
                                            break;
                                        }
                                    }
                                    start=amp+1;
                                }
                            }
                            if(toUrl!=null) url=new URL(baseUrl, toUrl);
                        }
                    }
                    // count is checked before it is incremented, so five redirects are followed
                    // and a sixth throws; a missing Location or a scheme other than http or https
                    // also throws.
                    if(url==null || (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) || count>=5) throw new IOException("Illegal URL redirect");
                    c=Downloader.openConnection(url);
                    c.setIfModifiedSince(lastModified);
                    followRedirect=true;
                    count++;
                }
            }
        } while(followRedirect);
        // The returned connection's request has already been sent.
        return c;
    }

    /**
     * Copies until end of stream in 4096-byte chunks; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[4096];
        int n = 0;
        while ((n = in.read(b)) != -1) {
            out.write(b, 0, n);
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty directory.
     */
    public static boolean deleteRecursively(File f) {
        if(f.isDirectory() && !deleteChildren(f)) return false;
        return f.delete();
    }

    public static URLConnection openConnection(URL url) throws IOException {
        URLConnection c=url.openConnection();
        final int CONNECT_TIMEOUT_MILLIS =20000;
        c.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        c.setReadTimeout(40000);
        String userAgent=null;
        if(!StringUtils.isEmpty(userAgent)) c.setRequestProperty("User-Agent", userAgent);
        // Credentials in the URL are sent as Basic authorization.
        String userInfo=url.getUserInfo();
        if(userInfo!=null) {
            // getBytes uses the platform default charset.
            String base64=Base64.encode(userInfo.getBytes());
            c.setRequestProperty("Authorization", "Basic " + base64);
        }
        return c;
    }

    public static BufferedInputStream openStream(URL uri) throws IOException {
        URLConnection c=followRedirects(openConnection(uri));
        return new BufferedInputStream(new EofAwareInputStream(c.getInputStream()));
    }

    /**
     * SneakyThrows lets the IOException escape without being declared.
     */
    @SneakyThrows
    public static byte[] readBytes(File file) {
        byte[] resultByteArray=null;
        FileInputStream stream=null;
        try { stream=new FileInputStream(file);
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            Downloader.copy(stream, out);
            resultByteArray=out.toByteArray();
        } finally {
            // Errors on close are ignored so they cannot hide the result or an earlier exception.
            if(stream!=null) { try { stream.close(); } catch(IOException ignore) { } }
        }
        return resultByteArray;
    }

    /**
     * Downloads the URL to a file, unless a positive lastModified is given
     * and the server answers that the content is not modified.
     *
     * @param lastModified time in milliseconds as from {@link java.util.Date#getTime()}.
     * @return false if not modified.
     */
    public static boolean downloadIfChanged(File outFile, URL url, long lastModified) throws IOException {
        // The cast requires an http or https URL.
        HttpURLConnection c=(HttpURLConnection) openConnection(url);
        // A lastModified of zero or less skips the conditional request and always downloads.
        if(lastModified>0L) {
            c.setIfModifiedSince(lastModified);
            c.connect();
            // On 304 the file is left untouched and false is returned.
            if(c.getResponseCode()==HttpURLConnection.HTTP_NOT_MODIFIED) {
                c.disconnect();
                return false;
            }
        }
        FileOutputStream o=null;
        InputStream in=null;
        try {
            // The response is opened first, so a failed request leaves the file as it was.
            in=c.getInputStream();
            o=new FileOutputStream(outFile);
            Downloader.copy(in, o);
        } finally { 
            if(o!=null) { try { o.close(); } catch(IOException ignore) { } }
            if(in!=null) { try { in.close(); } catch(IOException ignored) { } }
        }
        // Stamps the file with the server's Last-Modified; getLastModified gives 0 when the header
        // is absent.
        outFile.setLastModified(c.getLastModified());
        return true;
    }

    /**
     * Downloads the URL to a file if it was modified since lastModified.
     *
     * @param lastModified time in milliseconds as from {@link java.util.Date#getTime()}.
     * @return the new last modified time, or lastModified if not modified or stopped.
     */
    public static long downloadIfModified(File outFile, URL url, long lastModified) throws IOException {
        return downloadIfModifiedStoppable(outFile, url, lastModified, NEVER_STOPPED);
    }

    public static long downloadIfModifiedStoppable(File outFile, URL url, long lastModified, Stoppable stopper) throws IOException {
        FileOutputStream o=null;
        HttpURLConnection c=null;
        InputStream in=null;
        try {
            c=(HttpURLConnection) openConnection(url);
            // A stop before any request returns the old time without touching the network or the
            // file.
            if(stopper.isStopped()) return lastModified;
            c.setIfModifiedSince(lastModified);
            // May throw UnknownHostException
            c=(HttpURLConnection) followRedirects(c);
            in=c.getInputStream();
            // On 304 the old time is returned before the file is opened, so its content survives.
            if(c.getResponseCode()==HttpURLConnection.HTTP_NOT_MODIFIED) {
                return lastModified;
            }
            o=new FileOutputStream(outFile);
            byte[] b=new byte[4096]; int n=0;
            while(!stopper.isStopped() && (n=in.read(b))!=-1) o.write(b, 0, n);
            // A stopped download keeps the bytes written so far in the file, but the old time is
            // returned.
            if(stopper.isStopped()) {
                return lastModified;
            }
            // The new time comes from the response's Last-Modified header, or 0 if it has none.
            lastModified=c.getLastModified();
        } finally {
            // Runs on every return path, including the early ones.
            if(c!=null) c.disconnect();
            if(in!=null) { try { in.close(); } catch(IOException ignored) { } }
            if(o!=null) { try { o.close(); } catch(IOException ignore) { } }
        }
        return lastModified;
    }

}
