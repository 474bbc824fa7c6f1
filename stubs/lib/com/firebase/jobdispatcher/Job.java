// Stand-in for Firebase JobDispatcher's Job: the service to run, a tag and the extras it gets.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class Job {

    final Class<? extends JobService> service;
    final String tag;
    final Bundle extras;

    Job(Class<? extends JobService> service, String tag, Bundle extras) {
        this.service = service;
        this.tag = tag;
        this.extras = extras;
    }

    public static class Builder {

        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras;

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Builds with no validation, unlike the library, which throws when the service or tag is
         * missing.
         */
        public Job build() {
            return new Job(service, tag, extras);
        }
    }
}
