package com.mellelia.network;

import okhttp3.RequestBody;

/**
 * The body of a JSON POST. PostJsonRequestBody.create(MediaType, byte[]) is okhttp's
 * RequestBody.create, which sends the bytes with that type.
 */
abstract class PostJsonRequestBody extends RequestBody {
}
