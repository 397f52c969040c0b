/*
 * Stand-in for the QR generator library's QRGContents (androidmads.library.qrgenearator), which no
 * registry here serves. Only the content type the app passes is kept.
 */
package androidmads.library.qrgenearator;

public final class QRGContents {

    public static final class Type {
        // The app also passes this text as a literal.
        public static final String TEXT = "TEXT_TYPE";
    }
}
