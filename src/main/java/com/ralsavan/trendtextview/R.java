package com.ralsavan.trendtextview;

public final class R {
}
