/*
 * Serves as a multi-role holder, where `kind` decides what `object1` and `object2` hold. Kind 0 is
 * a bit reader over a byte array with an Integer bit cursor, and kind 8 is a polynomial over a
 * GaloisField with coefficients stored highest degree first. Kind 6 holds a binarizer with a
 * lazily cached BitMatrix, kind 10 a bounding box with one codeword slot per row, and kind 9 a
 * BitMatrix with a RectangleDetector. Kind 2 holds Resources with a package name, and kind 5 an
 * analytics service with tracking state. The three-argument constructor fills any other role, as
 * used by `get`, `writeEntry` and `fetch`. Each method casts the fields for its own role, so
 * calling it on another role fails with a ClassCastException.
 */
package app.codec;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import br.gov.tordetra.lince.R;

import analytics.AnalyticsFlags;
import analytics.AnalyticsService;

import barcode.Binarizer;

import collection.EntryMap;

import component.ComponentConfig;
import component.ContextComponent;

import config.ContentSettings;
import config.EntryWriter;
import config.Fetcher;
import config.SettingsObserver;
import config.SettingsReader;
import config.Value;

import detection.BoundingBox;
import detection.Codeword;

import detector.RectangleDetector;

import galois.GaloisField;

import inject.InstanceProvider;

import java.io.ByteArrayOutputStream;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Objects;

import matrix.BitMatrix;

import result.NotFoundException;
import result.ResultPoint;

import tracking.TrackingState;

/**
 * Objeto de múltiplos papéis: {@code kind} indica o que {@code object1} e {@code object2} guardam.
 */
public class PolynomialOrBlock implements InstanceProvider, EntryWriter, Fetcher {

    public final Object object1;
    /**
     * Not final, because `readBits` advances it as a bit cursor and `getBitMatrix` caches into it
     * after construction.
     */
    public Object object2;

    /**
     * `toString` switches on this value; only 6, 8 and 10 get custom text.
     */
    public final int kind;

    public PolynomialOrBlock(byte[] bytes) {
        this.kind = 0;
        // Starts the bit cursor at the first bit of the array.
        object2 = 0;
        object1 = Objects.requireNonNull(bytes, "bytes arg can't be null");
    }

    public final int getSize() {
        // Counts the bits not yet read; for example, 3 bytes with 5 bits consumed gives 24 - 5 =
        // 19.
        return (((byte[]) object1).length * 8) - (Integer) object2;
    }

    /**
     * Reads `count` bits most-significant first and packs them 8 per output byte, so the final
     * byte holds the leftover bits right-aligned. It is synchronized because every call moves the
     * shared cursor in `object2`.
     */
    public final synchronized byte[] readBits(int count) {
        // Validating first keeps the cursor from running past the end of the array.
        checkBitCount(count);
        var bytes = new ByteArrayOutputStream();
        byte byteToAdd;
        int bitsToAdd, availableBitsInByte, bitsToAddInThisByte, bitsLeftInByte, countChange;

        nextByte:
        while (true) {
            byteToAdd = 0;
            bitsToAdd = 0;
            while (count > 0) {
                availableBitsInByte = ((byte[]) object1)[(Integer) object2 / 8];
                bitsToAddInThisByte = (Integer) object2 % 8;
                bitsLeftInByte = 8 - bitsToAddInThisByte;
                // Takes as many bits as fit in three limits at once: the bits still wanted, the
                // room left in the output byte, and the bits left in the current input byte.
                countChange = Math.min(count, Math.min(8 - bitsToAdd, bitsLeftInByte));
                // The left then right shift clears bits already consumed above the cursor, and the
                // last shift drops bits below the chunk. For example, byte 10110100 with cursor
                // offset 2 and a 3-bit chunk yields 110, which is 6.
                byteToAdd = (byte) ((byte) (byteToAdd << countChange)
                        | (byte) (((byte) (((byte) (availableBitsInByte << bitsToAddInThisByte) & 0xFF)
                                >>> bitsToAddInThisByte) & 0xFF) >>> bitsLeftInByte - countChange));
                count -= countChange;
                object2 = (Integer) object2 + countChange;
                bitsToAdd = bitsToAdd + countChange;
                if (bitsToAdd == 8 || count == 0) {
                    bytes.write(byteToAdd);
                    // A full or final byte restarts the outer loop with a fresh accumulator; once
                    // `count` is 0 the inner loop is skipped and the method returns.
                    continue nextByte;
                }
            }
            return bytes.toByteArray();
        }
    }

    /**
     * Accepts only 1 up to the remaining bit count, so reading 0 bits or more than `getSize()` is
     * rejected.
     */
    public final void checkBitCount(int count) {
        if (count < 1) {
            throw new IllegalArgumentException("bits arg [" + count + "] must be greater than 0");
        }
        if (count > getSize()) {
            throw new IllegalArgumentException("bits arg [" + count + "] must be lesser than " + getSize());
        }
    }

    public final String getIdentifierString(String identifierName) {
        // Looks up a string resource by name within the package stored in `object2`. An identifier
        // of 0 means no such resource, so null is returned.
        int identifier = ((Resources) this.object1).getIdentifier(identifierName, "string", (String) object2);
        if (identifier == 0) {
            return null;
        }
        return ((Resources) this.object1).getString(identifier);
    }

    @Override
    public String toString() {
        switch (kind) {
            case 6:
                try {
                    return this.getBitMatrix().toString();
                } catch (NotFoundException e) {
                    // When the binarizer cannot produce a matrix, the text is empty instead of an
                    // exception.
                    return "";
                }
            case 8:
                if (this.isZero()) {
                    return "0";
                }
                var result = new StringBuilder(8 * this.getDegree());

                // Walks from the highest degree down, skipping zero coefficients, and prints each
                // nonzero coefficient as a power of alpha using the field's log table. A
                // coefficient is left out for non-constant terms when it equals 1.
                for (var degree = this.getDegree(); degree >= 0; --degree) {
                    var coefficient = this.getCoefficient(degree);
                    if (coefficient != 0) {
                        if (coefficient < 0) {
                            result.append(degree == this.getDegree() ? "-" : " - ");
                            coefficient = -coefficient;
                        } else if (result.length() > 0) {
                            result.append(" + ");
                        }

                        if (degree == 0 || coefficient != 1) {
                            var field = (GaloisField) this.object1;
                            if (coefficient == 0) {
                                throw new IllegalArgumentException();
                            }
                            var alphaPower = field.logTable[coefficient];
                            if (alphaPower == 0) {
                                result.append('1');
                            } else if (alphaPower == 1) {
                                result.append('a');
                            } else {
                                result.append("a^");
                                result.append(alphaPower);
                            }
                        }

                        if (degree != 0) {
                            if (degree == 1) {
                                result.append('x');
                            } else {
                                result.append("x^");
                                result.append(degree);
                            }
                        }
                    }
                }
                return result.toString();
            case 10:
                // Prints one line per row slot as index, row number and value, leaving empty slots
                // blank after the index.
                var iformatter = new Formatter();
                String formatted;
                try {
                    var x = 0;
                    for (var codeword : (Codeword[]) this.object2) {
                        if (codeword == null) {
                            iformatter.format("%3d:    |   %n", x++);
                        } else {
                            iformatter.format("%3d: %3d|%3d%n", x++, codeword.rowNumber, codeword.value);
                        }
                    }
                    formatted = iformatter.toString();
                } catch (Throwable throwable) {
                    try {
                        throw throwable;
                    } finally {
                        try {
                            iformatter.close();
                        } catch (Throwable closeError) {
                            throwable.addSuppressed(closeError);
                        }
                    }
                }
                iformatter.close();
                return formatted;
        }
        return super.toString();
    }

    /**
     * Scaling by 0 returns the field's shared zero polynomial, and scaling by 1 returns this same
     * instance. Otherwise each coefficient is multiplied in the field.
     */
    public final PolynomialOrBlock multiplyByScalar(int scalar) {
        if (scalar == 0) {
            return ((GaloisField) this.object1).zero;
        }
        if (scalar == 1) {
            return this;
        }
        var size = ((int[]) this.object2).length;
        var product = new int[size];
        for (var i = 0; i < size; i++) {
            product[i] = ((GaloisField) this.object1).multiply(((int[]) this.object2)[i], scalar);
        }
        return new PolynomialOrBlock((GaloisField) this.object1, product);
    }

    /**
     * The array must be non-empty. Leading zero coefficients are stripped, so [0, 0, 5, 1] becomes
     * [5, 1] of degree 1, and all zeros becomes [0].
     */
    public PolynomialOrBlock(GaloisField field, int[] coefficients) {
        this.kind = 8;
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.object1 = field;
        var coefficientsLength = coefficients.length;
        if (coefficientsLength > 1 && coefficients[0] == 0) {
            var firstNonZero = 1;
            while (firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0) {
                ++firstNonZero;
            }
            if (firstNonZero == coefficientsLength) {
                this.object2 = new int[]{0};
            } else {
                this.object2 = new int[coefficientsLength - firstNonZero];
                System.arraycopy(coefficients, firstNonZero, this.object2, 0, ((int[]) this.object2).length);
            }
        } else {
            // An array without a leading zero is stored as passed, so the caller must not change
            // it afterwards.
            this.object2 = coefficients;
        }
    }

    public final int getCoefficient(int degree) {
        // Coefficients are stored highest degree first, so for [5, 1], degree 0 reads index 1 and
        // gives 1.
        return ((int[]) this.object2)[((int[]) this.object2).length - 1 - degree];
    }

    public final int getDegree() {
        return ((int[]) object2).length - 1;
    }

    public final int evaluateAt(int a) {
        // At 0 only the constant term survives.
        if (a == 0) {
            return this.getCoefficient(0);
        } else if (a == 1) {
            // At 1 every power is 1, and since `add` sums with XOR, the result is the XOR of all
            // coefficients.
            var result = 0;
            for (var coefficient : ((int[]) this.object2)) {
                result ^= coefficient;
            }
            return result;
        } else {
            // For any other point this applies Horner's rule: multiply the running result by `a`
            // in the field, then XOR in the next lower coefficient.
            var result = ((int[]) this.object2)[0];

            var size = ((int[]) this.object2).length;
            for (var i = 1; i < size; ++i) {
                result = ((GaloisField) this.object1).multiply(a, result) ^ ((int[]) this.object2)[i];
            }
            return result;
        }
    }

    /**
     * Converts an image row to an index into the codeword array, relative to the box's top row.
     */
    public final int getOffset(int y) {
        return y - ((BoundingBox) this.object1).minY;
    }

    /** Procura uma palavra-código na linha pedida ou em até 4 linhas vizinhas. */
    public final Codeword getCodewordNearby(int imageRow) {
        var codeword = ((Codeword[]) this.object2)[getOffset(imageRow)];
        if (codeword != null) {
            return codeword;
        }
        // Searches outward in alternating order: 1 row before, 1 row after, 2 before, and so on up
        // to 4. Indexes that fall outside the array are skipped.
        for (var i = 1; i < 5; i++) {
            var nearImageRow = getOffset(imageRow) - i;
            if (nearImageRow >= 0) {
                codeword = ((Codeword[]) this.object2)[nearImageRow];
                if (codeword != null) {
                    return codeword;
                }
            }
            nearImageRow = getOffset(imageRow) + i;
            var codewords = (Codeword[]) this.object2;
            if (nearImageRow < codewords.length) {
                codeword = codewords[nearImageRow];
                if (codeword != null) {
                    return codeword;
                }
            }
        }
        return null;
    }

    /**
     * Both polynomials must share the same field. A zero operand returns the other operand itself,
     * not a copy.
     */
    public final PolynomialOrBlock add(PolynomialOrBlock other) {
        if (!((GaloisField) this.object1).equals(((GaloisField) other.object1))) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (this.isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }

        var smallerCoefficients = ((int[]) this.object2);
        var largerCoefficients = ((int[]) other.object2);
        if (smallerCoefficients.length > largerCoefficients.length) {
            var temp = smallerCoefficients;
            smallerCoefficients = largerCoefficients;
            largerCoefficients = temp;
        }

        var sumDiff = new int[largerCoefficients.length];
        var lengthDiff = largerCoefficients.length - smallerCoefficients.length;

        // The larger polynomial's extra high-degree coefficients have no partner, so they are
        // copied unchanged.
        System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);

        // The low-degree ends are aligned and combined with XOR; for example, [1, 2, 3] + [4, 5]
        // gives [1, 2^4, 3^5], which is [1, 6, 6]. The constructor then strips any leading zeros
        // produced by cancellation.
        for (var i = lengthDiff; i < largerCoefficients.length; i++) {
            sumDiff[i] = smallerCoefficients[i - lengthDiff] ^ largerCoefficients[i];
        }

        return new PolynomialOrBlock((GaloisField) this.object1, sumDiff);
    }

    public final boolean isZero() {
        // Checking only the leading coefficient works because the constructor leaves a leading 0
        // only in the zero polynomial [0].
        return ((int[]) this.object2)[0] == 0;
    }

    public final BitMatrix getBitMatrix() throws NotFoundException {
        // Asks the binarizer once and caches the result. If it throws NotFoundException, nothing
        // is cached and a later call tries again.
        if ((BitMatrix) this.object2 == null) this.object2 = ((Binarizer) object1).getBlackMatrix();
        return (BitMatrix) this.object2;
    }

    public final boolean isInBounds(ResultPoint point) {
        // Accepts x in [0, width) but y only in (0, height), so a point on row 0 counts as out of
        // bounds.
        return point.x >= 0.0f
                && point.x < ((BitMatrix) this.object1).width
                && point.y > 0.0f
                && point.y < ((BitMatrix) this.object1).height;
    }

    public PolynomialOrBlock(Context context) {
        kind = 2;
        this.object1 = Objects.requireNonNull(context, "null reference").getResources();
        // Stores the package name that owns the app's resources, which `getIdentifierString` uses
        // for lookups.
        this.object2 = ((Resources) this.object1).getResourcePackageName(R.string.common_google_play_services_unknown_issue);
    }

    public PolynomialOrBlock(Binarizer binarizer) {
        // `object2` stays null until `getBitMatrix` fills it.
        kind = 6;
        if (binarizer == null) {
            throw new IllegalArgumentException("Binarizer must be non-null.");
        }
        object1 = binarizer;
    }

    public PolynomialOrBlock(BoundingBox boundingBox) {
        kind = 10;
        object1 = new BoundingBox(boundingBox);
        // Allocates one slot per row from minY to maxY inclusive; for example, rows 10 to 14 give
        // 5 slots.
        object2 = new Codeword[boundingBox.maxY - boundingBox.minY + 1];
    }

    public PolynomialOrBlock(Object object3, Object object4, int i) {
        kind = i;
        object1 = object3;
        object2 = object4;
    }

    public PolynomialOrBlock(AnalyticsService service) {
        kind = 5;
        object2 = new TrackingState();
        object1 = service;
        AnalyticsFlags.load();
    }

    public PolynomialOrBlock(BitMatrix image) throws NotFoundException {
        kind = 9;
        object1 = image;
        // The declared NotFoundException can only come from building the detector, which is
        // centred on the image.
        object2 = new RectangleDetector(image, 10, image.width / 2, image.height / 2);
    }

    /** Afasta o ponto em 1 unidade, em cada eixo, da referência dada. */
    public static ResultPoint moveAway(ResultPoint point, float fromX, float fromY) {
        var x = point.x;
        var y = point.y;
        // A point that equals the reference on an axis moves by +1 on that axis. For example, (5,
        // 5) moved away from (10, 2) becomes (4, 6).
        var movedX = x < fromX ? x - 1.0f : x + 1.0f;
        var movedY = y < fromY ? y - 1.0f : y + 1.0f;
        return new ResultPoint(movedX, movedY);
    }

    /** Desloca o ponto em direção a {@code to} por 1/(div + 1) da distância. */
    public static ResultPoint shiftPoint(ResultPoint point, ResultPoint to, int div) {
        // Moves the point 1/(div + 1) of the way toward the target. For example, div 3 moves (0,
        // 0) toward (8, 4) and gives (2, 1).
        var divisor = (float) (div + 1);
        return new ResultPoint(point.x + (to.x - point.x) / divisor, point.y + (to.y - point.y) / divisor);
    }

    /**
     * Counts colour changes of the stored BitMatrix along a Bresenham line between the two points,
     * after truncating them to integers.
     */
    public final int calculateTransitions(ResultPoint from, ResultPoint to) {
        var fromX = (int) from.x;
        var fromY = (int) from.y;
        var toX = (int) to.x;
        var toY = (int) to.y;
        var steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        // For steep lines the axes are swapped so x always advances one pixel per step, and every
        // read swaps them back.
        if (steep) {
            var temp = fromX;
            fromX = fromY;
            fromY = temp;
            temp = toX;
            toX = toY;
            toY = temp;
        }

        var dx = Math.abs(toX - fromX);
        var dy = Math.abs(toY - fromY);
        var error = -dx / 2;
        var ystep = fromY < toY ? 1 : -1;
        var xstep = fromX < toX ? 1 : -1;
        var transitions = 0;
        var inBlack = ((BitMatrix) this.object1).get(steep ? fromY : fromX, steep ? fromX : fromY);
        var x = fromX;
        var y = fromY;
        // The end pixel itself is never sampled. The walk also stops early if y reaches its target
        // before x does.
        while (x != toX) {
            var isBlack = ((BitMatrix) this.object1).get(steep ? y : x, steep ? x : y);
            if (isBlack != inBlack) {
                ++transitions;
                inBlack = isBlack;
            }
            error += dy;
            if (error > 0) {
                if (y == toY) {
                    break;
                }
                y += ystep;
                error -= dx;
            }
            x += xstep;
        }

        return transitions;
    }

    @Override
    public final Object get() {
        // Both fields are providers here: the first supplies the Context and the second the
        // component config.
        var context = (Context) ((InstanceProvider) this.object1).get();
        var config = ((InstanceProvider) this.object2).get();
        return new ContextComponent(context, (ComponentConfig) config);
    }

    @Override
    public final EntryMap writeEntry(final Value value) {
        ((EntryMap) this.object1).putEntry((String) this.object2, value);
        // Returns the same map so calls can be chained.
        return (EntryMap) this.object1;
    }

    /** Lê o valor da chave no provedor de conteúdo, usando e atualizando o cache compartilhado. */
    @Override
    public final Object fetch() {
        var reader = (SettingsReader) this.object1;
        var key = (String) this.object2;
        ContentResolver resolver = reader.context.getContentResolver();
        String value;
        Object token;
        synchronized (ContentSettings.class) {
            value = null;
            // The first fetch creates the shared caches and the version token and registers a
            // change observer on the settings URI, including descendants. Later fetches check the
            // invalidated flag instead.
            if (ContentSettings.stringCache == null) {
                ContentSettings.invalidated.set(false);
                ContentSettings.stringCache = new HashMap<>();
                ContentSettings.versionToken = new Object();
                resolver.registerContentObserver(ContentSettings.CONTENT_URI, true, new SettingsObserver());
            } else if (ContentSettings.invalidated.getAndSet(false)) {
                // After an invalidation, every typed cache is cleared and a new token is issued,
                // so reads already in flight will not store stale results.
                ContentSettings.stringCache.clear();
                ContentSettings.booleanCache.clear();
                ContentSettings.intCache.clear();
                ContentSettings.longCache.clear();
                ContentSettings.floatCache.clear();
                ContentSettings.versionToken = new Object();
            }
            token = ContentSettings.versionToken;
            // A present key is a cache hit even when its stored value is null, so a key known to
            // be absent skips the provider query.
            if (ContentSettings.stringCache.containsKey(key)) {
                var cached = (String) ContentSettings.stringCache.get(key);
                if (cached != null) {
                    value = cached;
                }
                return value;
            }
        }
        // The query runs outside the lock, with the key passed as the selection argument. A null
        // cursor returns null and caches nothing.
        Cursor cursor = resolver.query(ContentSettings.CONTENT_URI, null, null, new String[]{key}, null);
        if (cursor != null) {
            try {
                if (!cursor.moveToFirst()) {
                    synchronized (ContentSettings.class) {
                        // só grava se o cache não foi invalidado durante a consulta
                        if (token == ContentSettings.versionToken) {
                            // Caching null records that the provider has no row for this key.
                            ContentSettings.stringCache.put(key, null);
                        }
                    }
                } else {
                    // The value is read from the second column of the first row.
                    var string = cursor.getString(1);
                    if (string != null && string.equals(null)) {
                        string = null;
                    }
                    synchronized (ContentSettings.class) {
                        if (token == ContentSettings.versionToken) {
                            ContentSettings.stringCache.put(key, string);
                        }
                    }
                    if (string != null) {
                        value = string;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return value;
    }
}
