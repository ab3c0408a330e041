/*
 * Turns a text into a fixed-length, 384-float sentence vector with an ONNX Runtime model. Each
 * call tokenizes the text to exactly 128 positions, wraps the ids, the mask and all-zero token
 * type ids as 1x128 tensors, and runs the session. It then sums the outputs of the unmasked
 * positions and scales the sum to unit length. The session and tokenizer are created once in the
 * constructor and reused by every call, and close releases the session and the environment.
 */
package com.valvivo.embed;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.Map;

public class Embedder implements AutoCloseable {
    private final OrtEnvironment env;
    private final OrtSession session;
    private final HuggingFaceTokenizer tokenizer;
    
    /**
     * Each text is padded or cut to this many token positions, and both the tensor shapes and the
     * pooling loop depend on it.
     */
    private static final int MAX_LEN = 128;
    /**
     * Must equal the hidden size of the model's first output, because the pooling loop indexes
     * that many values per position.
     */
    private static final int EMBED_DIM = 384;

    public Embedder(String modelPath, String vocabPath, String tokenizerJsonPath) throws Exception {

        env = OrtEnvironment.getEnvironment();
        session = env.createSession(modelPath, new OrtSession.SessionOptions());
        tokenizer = new HuggingFaceTokenizer(vocabPath, tokenizerJsonPath);
    }

    public float[] embed(String text) {

        try {

            HuggingFaceTokenizer.Tokenized tokens =
                    tokenizer.tokenize(text, MAX_LEN);

            long[] shape = {1, MAX_LEN};

            // The buffers are filled with absolute put(index, value) calls, which leave the
            // position at zero, so createTensor reads all 128 values without needing a flip.
            LongBuffer inputIdsBuf = LongBuffer.allocate(MAX_LEN);
            LongBuffer attentionMaskBuf = LongBuffer.allocate(MAX_LEN);
            LongBuffer tokenTypeIdsBuf = LongBuffer.allocate(MAX_LEN);

            for (int i = 0; i < MAX_LEN; i++) {
                inputIdsBuf.put(i, tokens.inputIds[i]);
                attentionMaskBuf.put(i, tokens.attentionMask[i]);
                // Every token type id is zero, because each text is encoded as a single segment.
                tokenTypeIdsBuf.put(i, 0);
            }

            OnnxTensor inputIdsTensor =
                    OnnxTensor.createTensor(env, inputIdsBuf, shape);

            OnnxTensor attnMaskTensor =
                    OnnxTensor.createTensor(env, attentionMaskBuf, shape);

            OnnxTensor tokenTypeTensor =
                    OnnxTensor.createTensor(env, tokenTypeIdsBuf, shape);

            Map<String, OnnxTensor> inputs = new HashMap<>();

            // The map keys must match the model's input names exactly, or session.run rejects the
            // inputs.
            inputs.put("input_ids", inputIdsTensor);
            inputs.put("attention_mask", attnMaskTensor);
            inputs.put("token_type_ids", tokenTypeTensor);

            // These resources are closed in reverse order when the block exits, whether it returns
            // normally or throws, so the native tensor and result memory is freed on every call.
            try (inputIdsTensor; attnMaskTensor; tokenTypeTensor;
                 OrtSession.Result result = session.run(inputs)) {

                float[][][] embeddings3d =
                        (float[][][]) result.get(0).getValue();

                // Output 0 is indexed [batch][position][hidden]. Mean pooling: the outputs of the
                // tokens that the attention mask keeps are summed; the division by their count
                // drops out in the normalization below.
                float[] vec = new float[EMBED_DIM];

                for (int i = 0; i < MAX_LEN; i++) {
                    if (tokens.attentionMask[i] == 0) continue;
                    for (int j = 0; j < EMBED_DIM; j++) {
                        vec[j] += embeddings3d[0][i][j];
                    }
                }

                // L2 normalize
                float norm = 0f;

                for (float v : vec) {
                    norm += v * v;
                }

                // The small epsilon keeps the division finite for an all-zero sum. As a worked
                // example, a sum of (3, 4) gives a norm of about 5 and the vector (0.6, 0.8).
                norm = (float) Math.sqrt(norm + 1e-12f);

                for (int i = 0; i < vec.length; i++) {
                    vec[i] /= norm;
                }

                return vec;
            }

        } catch (Exception e) {

            // Checked ONNX Runtime errors are rethrown unchecked, so callers of embed need no
            // throws clause.
            throw new RuntimeException(
                    "Failed to compute embedding: " + e.getMessage(),
                    e
            );
        }
    }

    @Override
    public void close() throws Exception {

        // The session is closed before the environment that created it.
        session.close();
        env.close();
    }
}
