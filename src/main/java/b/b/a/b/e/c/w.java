package b.b.a.b.e.c;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import java.math.BigInteger;

@MainThread
public final class w {

    private static final com.google.android.gms.cast.internal.b_2 a =
            new com.google.android.gms.cast.internal.b_2("ApplicationAnalyticsUtils");

    public static i4 a(
            @NonNull s session) {

        // Construct base analytics class.
        i4.a applicationBuilder = g(session);

        // Build started event.
        return (i4)applicationBuilder.m();
    }

    public static i4 b(@NonNull s session, int errorCode) {

        // Construct base analytics class.
        i4.a applicationBuilder = g(session);

        // Start from the current end status.
        e4.a endStatusBuilder = e4.p(applicationBuilder.o());

        // Set end reason.
        w1 endReason;
        switch (errorCode) {
            case 1:
                endReason = w1.APP_SESSION_GMSCORE_SERVICE_DISCONNECTED;
                break;
            case 2:
                endReason = w1.APP_SESSION_NETWORK_NOT_REACHABLE;
                break;
            default:
                endReason = w1.APP_SESSION_REASON_UNKNOWN;
                break;
        }
        endStatusBuilder.n(endReason);

        // Attach end status and build.
        applicationBuilder.n(endStatusBuilder);
        return (i4)applicationBuilder.m();
    }

    public static i4 c(
            @NonNull s session, boolean isStartSession) {

        // Construct base analytics class.
        i4.a applicationBuilder = g(session);

        // Populate resume state in end status.
        d(applicationBuilder, isStartSession);

        // Build session event.
        return (i4)applicationBuilder.m();
    }

    private static void d(
            @NonNull i4.a applicationBuilder, boolean isStartSession) {

        // Set resume state.
        e4.a endStatusBuilder = e4.p(applicationBuilder.o());
        if (endStatusBuilder.c) {
            endStatusBuilder.k();
            endStatusBuilder.c = false;
        }
        e4.u((e4)endStatusBuilder.b_4, isStartSession);

        // Attach end status.
        applicationBuilder.n(endStatusBuilder);
    }

    public static i4 e(
            @NonNull s session) {

        // Construct base analytics class.
        i4.a applicationBuilder = g(session);
        d(applicationBuilder, true);

        // Start from the current end status.
        e4.a endStatusBuilder = e4.p(applicationBuilder.o());

        // Set end reason.
        w1 endReason = w1.APP_SESSION_RESUMED_FROM_SAVED_SESSION;
        endStatusBuilder.n(endReason);

        // Attach end status and build.
        applicationBuilder.n(endStatusBuilder);
        return (i4)applicationBuilder.m();
    }

    public static i4 f(
            @NonNull s session, int errorCode) {

        // Construct base analytics class.
        i4.a applicationBuilder = g(session);

        // Start from the current end status.
        e4.a endStatusBuilder = e4.p(applicationBuilder.o());

        // Set end session reason.
        w1 endReason;
        if (errorCode == 0) {
            endReason = w1.APP_SESSION_CASTING_STOPPED;
        } else {
            endReason = w1.APP_SESSION_REASON_ERROR;
        }
        endStatusBuilder.n(endReason);

        // Set end session error.
        v1 error;
        switch (errorCode) {
            case 0:
                error = v1.APP_SESSION_ERROR_UNKNOWN;
                break;
            case 7:
                error = v1.APP_SESSION_ERROR_CONN_IO;
                break;
            case 15:
                error = v1.APP_SESSION_ERROR_CONN_TIMEOUT;
                break;
            case 2000:
                error = v1.APP_SESSION_ERROR_CONN_DEVICE_AUTH;
                break;
            case 2002:
                error = v1.APP_SESSION_ERROR_CONN_CANCELLED;
                break;
            case 2004:
                error = v1.APP_SESSION_ERROR_RECEIVER_APPLICATION_NOT_FOUND;
                break;
            case 2005:
                error = v1.APP_SESSION_ERROR_RECEIVER_SESSION_NOT_RUNNING;
                break;
            default:
                error = v1.APP_SESSION_ERROR_CONN_OTHER;
                break;
        }
        if (endStatusBuilder.c) {
            endStatusBuilder.k();
            endStatusBuilder.c = false;
        }
        e4.r((e4)endStatusBuilder.b_4, error);

        // Attach end status and build.
        applicationBuilder.n(endStatusBuilder);
        return (i4)applicationBuilder.m();
    }

    private static i4.a g(
            @NonNull s session) {

        // Start constructing analytics base class.
        i4.a applicationBuilder = i4.w();

        // Set timestamp.
        long timestamp = session.c;
        if (applicationBuilder.c) {
            applicationBuilder.k();
            applicationBuilder.c = false;
        }

        i4.r((i4)applicationBuilder.b_4, timestamp);

        // Set session number and advance it.
        int sessionNumber = session.d++;
        if (applicationBuilder.c) {
            applicationBuilder.k();
            applicationBuilder.c = false;
        }
        i4.q((i4)applicationBuilder.b_4, sessionNumber);

        // Set application identifier.
        String applicationId = session.b;
        if (applicationId != null) {
            if (applicationBuilder.c) {
                applicationBuilder.k();
                applicationBuilder.c = false;
            }
            i4.u((i4)applicationBuilder.b_4, applicationId);
        }

        // Start constructing end status.
        e4.a endStatusBuilder = e4.v();

        // Set session receiver identifier.
        if (session.a != null) {

            // Create receiver identifier.
            m6.a receiverBuilder = l4.q();
            String receiverId = session.a;
            if (receiverBuilder.c) {
                receiverBuilder.k();
                receiverBuilder.c = false;
            }
            l4.p((l4)receiverBuilder.b_4, receiverId);
            l4 receiver = (l4)receiverBuilder.m();

            // Set session receiver identifier.
            if (endStatusBuilder.c) {
                endStatusBuilder.k();
                endStatusBuilder.c = false;
            }
            e4.t((e4)endStatusBuilder.b_4, receiver);
        }

        // Default resumed flag to false.
        boolean resumed = false;
        if (endStatusBuilder.c) {
            endStatusBuilder.k();
            endStatusBuilder.c = false;
        }
        e4.u((e4)endStatusBuilder.b_4, resumed);

        // Set session hash identifier from Receiver session identifier.
        String receiverSessionId = session.e;
        if (receiverSessionId != null) {
            long sessionHashId = 0L;
            try {

                // Remove dashes and take at most the first sixteen hex digits.
                String hexDigits = receiverSessionId.replace("-", "");
                hexDigits = hexDigits.substring(0, Math.min(16, hexDigits.length()));

                // Generate session hash identifier from hexadecimal format.
                BigInteger bigInt = new BigInteger(hexDigits, 16);
                sessionHashId = bigInt.longValue();

            } catch (NumberFormatException exc) {
                a.f(
                        "receiverSessionId %s is not valid for hash: %s",
                        receiverSessionId, exc.getMessage());
            }

            // Set session hash identifier.
            if (endStatusBuilder.c) {
                endStatusBuilder.k();
                endStatusBuilder.c = false;
            }
            e4.q((e4)endStatusBuilder.b_4, sessionHashId);
        }

        // Attach end status.
        applicationBuilder.n(endStatusBuilder);

        // Return partial session.
        return applicationBuilder;
    }
}
