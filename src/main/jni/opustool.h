/* opustool: the SDK's own thin wrapper over libopus (mono, 16-bit PCM) */
#ifndef OPUSTOOL_H
#define OPUSTOOL_H

#include <stdint.h>

typedef struct opustool_encoder opustool_encoder;
typedef struct opustool_decoder opustool_decoder;

opustool_encoder *opustool_encoder_create(int sample_rate, int bitrate);
/* encodes one frame of frame_samples samples; returns the packet's length, or < 0 */
int opustool_encode(opustool_encoder *enc, const int16_t *pcm, int frame_samples, unsigned char *out, int max_out);
void opustool_encoder_destroy(opustool_encoder *enc);

opustool_decoder *opustool_decoder_create(int sample_rate);
/* decodes one packet; returns the number of samples written, or < 0 */
int opustool_decode(opustool_decoder *dec, const unsigned char *data, int len, int16_t *pcm, int max_samples);
void opustool_decoder_destroy(opustool_decoder *dec);

#endif
