#!/usr/bin/env python3
"""Makes tiny-llama.gguf: a random-weight stand-in for the Mistral model, small enough to ship.

A llama-architecture model (embedding 64, 2 blocks, 4 heads, feed-forward 128, context 512) with
F32 tensors and a SentencePiece-style vocabulary of control, byte and word tokens. Its text is
random words. Dimension 0 of every word token's embedding is held at 3.0 and only the output row
of </s> reads it, so after a word </s> stays likely and a reply ends by itself, after 2 to 100
words; a prompt is all byte tokens, whose dimension 0 is 0.0, so a reply never starts with </s>.
The byte tokens and <unk> and <s> weigh -5.0 there in the output, so that only words come out.

Usage (needs Python's gguf and numpy): python3 make_tiny_gguf.py [out.gguf]"""
import sys

import gguf
import numpy as np

WORDS = """the a an and or but if then so because of to in on at by for with from about as into
like through after over between out against during without before under around among is are was
were be been being have has had do does did will would can could should may might must help
helper file files folder document documents text note notes question answer model search find
list delete index chunk source sources chat window user read write open close start ready local
guide page word words line lines data store watch change new old good more most some all each
this that these those it they we you he she here there what when where which who why how yes no
""".split()

EMBED, BLOCKS, HEADS, FFN, CONTEXT = 64, 2, 4, 128, 512
rng = np.random.default_rng(7)

tokens = ["<unk>", "<s>", "</s>"] + [f"<0x{b:02X}>" for b in range(256)] + ["\u2581" + w for w in WORDS]
types = [gguf.TokenType.UNKNOWN, gguf.TokenType.CONTROL, gguf.TokenType.CONTROL] \
    + [gguf.TokenType.BYTE] * 256 + [gguf.TokenType.NORMAL] * len(WORDS)
scores = [0.0] * 259 + [-float(i) for i in range(len(WORDS))]
n_vocab = len(tokens)


def weights(*shape, scale=0.02):
    return (rng.standard_normal(shape) * scale).astype(np.float32)


token_embd = weights(n_vocab, EMBED, scale=0.5)
token_embd[:, 0] = 3.0
token_embd[:259, 0] = 0.0
output = weights(n_vocab, EMBED, scale=0.45)
output[:, 0] = 0.0
output[:259, 0] = -5.0
output[2] = 0.0
output[2, 0] = 1.0

writer = gguf.GGUFWriter(sys.argv[1] if len(sys.argv) > 1 else "tiny-llama.gguf", "llama")
writer.add_name("tiny random-weight stand-in")
writer.add_context_length(CONTEXT)
writer.add_embedding_length(EMBED)
writer.add_block_count(BLOCKS)
writer.add_feed_forward_length(FFN)
writer.add_head_count(HEADS)
writer.add_head_count_kv(HEADS)
writer.add_rope_dimension_count(EMBED // HEADS)
writer.add_layer_norm_rms_eps(1e-5)
writer.add_file_type(gguf.LlamaFileType.ALL_F32)
writer.add_tokenizer_model("llama")
writer.add_token_list(tokens)
writer.add_token_scores(scores)
writer.add_token_types(types)
writer.add_bos_token_id(1)
writer.add_eos_token_id(2)
writer.add_unk_token_id(0)

writer.add_tensor("token_embd.weight", token_embd)
writer.add_tensor("output_norm.weight", np.ones(EMBED, dtype=np.float32))
writer.add_tensor("output.weight", output)
for i in range(BLOCKS):
    writer.add_tensor(f"blk.{i}.attn_norm.weight", np.ones(EMBED, dtype=np.float32))
    for name in ("attn_q", "attn_k", "attn_v", "attn_output"):
        writer.add_tensor(f"blk.{i}.{name}.weight", weights(EMBED, EMBED))
    writer.add_tensor(f"blk.{i}.ffn_norm.weight", np.ones(EMBED, dtype=np.float32))
    writer.add_tensor(f"blk.{i}.ffn_gate.weight", weights(FFN, EMBED))
    writer.add_tensor(f"blk.{i}.ffn_up.weight", weights(FFN, EMBED))
    writer.add_tensor(f"blk.{i}.ffn_down.weight", weights(EMBED, FFN))

writer.write_header_to_file()
writer.write_kv_data_to_file()
writer.write_tensors_to_file()
writer.close()
