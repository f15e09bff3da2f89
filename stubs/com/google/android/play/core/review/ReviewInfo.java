// Stand-in for Play Core in-app review (a store service, not served here): see README.
package com.google.android.play.core.review;

public class ReviewInfo {
}
