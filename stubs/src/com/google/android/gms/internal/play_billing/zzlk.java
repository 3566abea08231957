package com.google.android.gms.internal.play_billing;

/** Stand-in for Play Billing's internal log event proto and its builder (zzc). */
public final class zzlk {
    public final zzku clientInfo;
    public final zzjz failure;
    public final zzkd success;
    public final zzlq status;

    private zzlk(Builder builder) {
        clientInfo = builder.clientInfo;
        failure = builder.failure;
        success = builder.success;
        status = builder.status;
    }

    public static Builder zzc() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "client=" + clientInfo + " failure=" + failure + " success=" + success + " status=" + status;
    }

    public static final class Builder {
        private zzku clientInfo;
        private zzjz failure;
        private zzkd success;
        private zzlq status;

        public Builder zzo(zzku value) {
            clientInfo = value;
            return this;
        }

        public Builder zza(zzjz value) {
            failure = value;
            return this;
        }

        public Builder zzm(zzkd value) {
            success = value;
            return this;
        }

        public Builder zzp(zzlq value) {
            status = value;
            return this;
        }

        public Object zzf() {
            return new zzlk(this);
        }
    }
}
