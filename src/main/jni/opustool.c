/* opustool: creates, runs and frees Opus encoders and decoders */
#include "opustool.h"

#include <opus.h>
#include <stdio.h>

/* the handles are libopus's own encoder and decoder */
opustool_encoder *opustool_encoder_create(int sample_rate, int bitrate)
{
    int err = 0;
    OpusEncoder *enc = opus_encoder_create(sample_rate, 1, OPUS_APPLICATION_VOIP, &err);
    if (err != OPUS_OK) {
        fprintf(stderr, "opustool: encoder create err %s\n", opus_strerror(err));
        return NULL;
    }
    opus_encoder_ctl(enc, OPUS_SET_BITRATE(bitrate));
    return (opustool_encoder *)enc;
}

int opustool_encode(opustool_encoder *enc, const int16_t *pcm, int frame_samples, unsigned char *out, int max_out)
{
    return opus_encode((OpusEncoder *)enc, pcm, frame_samples, out, max_out);
}

void opustool_encoder_destroy(opustool_encoder *enc)
{
    opus_encoder_destroy((OpusEncoder *)enc);
}

opustool_decoder *opustool_decoder_create(int sample_rate)
{
    int err = 0;
    OpusDecoder *dec = opus_decoder_create(sample_rate, 1, &err);
    if (err != OPUS_OK) {
        fprintf(stderr, "opustool: decoder create err %s\n", opus_strerror(err));
        return NULL;
    }
    return (opustool_decoder *)dec;
}

int opustool_decode(opustool_decoder *dec, const unsigned char *data, int len, int16_t *pcm, int max_samples)
{
    return opus_decode((OpusDecoder *)dec, data, len, pcm, max_samples, 0);
}

void opustool_decoder_destroy(opustool_decoder *dec)
{
    opus_decoder_destroy((OpusDecoder *)dec);
}
