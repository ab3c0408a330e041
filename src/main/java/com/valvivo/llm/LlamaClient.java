/*
 * A lazily created singleton that answers a query with help from retrieved context chunks, using a
 * local model file. Configuration fixes the mode when the instance is built. In CPU mode the model
 * is loaded in-process through the java llama bindings. In GPU mode the code checks for an
 * executable llama.cpp command-line binary and runs it as a child process for every question. Both
 * modes send the same plain-text prompt: system text, then the context block if any chunks were
 * given, then a User/Assistant turn.
 */
package com.valvivo.llm;

import com.valvivo.config.Config;

import de.kherud.llama.InferenceParameters;
import de.kherud.llama.LlamaModel;
import de.kherud.llama.LlamaOutput;
import de.kherud.llama.ModelParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LlamaClient {
    /**
     * Set once by getInstance and guarded by its lock.
     */
    private static LlamaClient instance;

    private final boolean useGpu = Config.USE_GPU;
    private final String llamaBinary = Config.LLAMA_BINARY;
    /**
     * Loaded only in CPU mode and stays null in GPU mode, where only askGpu runs.
     */
    private LlamaModel cpuModel;
    private final String modelPath = Config.MODEL_PATH;
    private final String systemPrompt =
            "You are a helpful assistant.\n" +
                    "Use the context to provide the best possible answer.\n";

    private LlamaClient() {
        System.out.println("=".repeat(60));
        if (useGpu) {
            File binary = new File(llamaBinary);
            // The constructor throws here, so a bad binary path makes getInstance fail at startup
            // instead of at the first question.
            if (!binary.exists() || !binary.canExecute()) {
                throw new RuntimeException("GPU mode enabled but llama-cli not found at: " + llamaBinary +
                        "\nPlease build llama.cpp with CUDA or disable GPU mode.");
            }
            System.out.println("[LlamaClient] GPU MODE ENABLED");
            System.out.println("[LlamaClient] Binary: " + llamaBinary);
            System.out.println("[LlamaClient] GPU Layers: " + Config.GPU_LAYERS);
        } else {
            System.out.println("[LlamaClient] CPU MODE (Java Library)");
            ModelParameters params = new ModelParameters()
                    .setModel(modelPath)
                    .setGpuLayers(0);
            cpuModel = new LlamaModel(params);
        }
        System.out.println("[LlamaClient] Model: " + modelPath);
        System.out.println("=".repeat(60));
    }

    /**
     * synchronized so that concurrent first calls build only one client and load the model once.
     */
    public static synchronized LlamaClient getInstance() {
        if (instance == null) {
            instance = new LlamaClient();
        }
        return instance;
    }

    /**
     * The branch follows useGpu, which is fixed at construction.
     */
    public String ask(String query, List<String> contexts) {
        if (useGpu) {
            return askGpu(query, contexts);
        } else {
            return askCpu(query, contexts);
        }
    }

    private String askCpu(String query, List<String> contexts) {
        StringBuilder prompt = new StringBuilder(systemPrompt);
        if (!contexts.isEmpty()) {
            prompt.append("\nContext:\n");
            for (String c : contexts) {
                prompt.append(c).append("\n");
            }
        }
        prompt.append("\nUser: ").append(query).append("\nAssistant: ");

        // "User:" as a stop string ends generation if the model starts writing the next user turn
        // itself.
        InferenceParameters inferParams = new InferenceParameters(prompt.toString())
                .setTemperature(0.7f)
                .setStopStrings("User:");

        StringBuilder result = new StringBuilder();
        // The bindings stream output piece by piece; the pieces are joined and trimmed into one
        // answer.
        for (LlamaOutput output : cpuModel.generate(inferParams)) {
            result.append(output.toString());
        }

        return result.toString().trim();
    }

    private String askGpu(String query, List<String> contexts) {
        StringBuilder prompt = new StringBuilder();
        prompt.append(systemPrompt).append("\n");

        if (!contexts.isEmpty()) {
            prompt.append("Context:\n");
            for (String c : contexts) {
                prompt.append(c).append("\n");
            }
        }

        prompt.append("\nUser: ").append(query).append("\nAssistant: ");

        try {
            return runLlama(prompt.toString());
        } catch (Exception e) {
            // Checked process errors are wrapped in an unchecked exception, so ask declares no
            // throws.
            throw new RuntimeException("GPU inference failed: " + e.getMessage(), e);
        }
    }

    private String runLlama(String prompt) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(llamaBinary);
        command.add("-m"); command.add(modelPath);
        command.add("-p"); command.add(prompt);
        // Caps the reply at 512 tokens and uses the same temperature as the CPU path. -ngl sets
        // how many layers go to the GPU.
        command.add("-n"); command.add("512");
        command.add("--temp"); command.add("0.7");
        command.add("-ngl"); command.add(String.valueOf(Config.GPU_LAYERS));
        command.add("--single-turn");
        command.add("--log-disable");
        command.add("--simple-io");

        ProcessBuilder pb = new ProcessBuilder(command);
        // stderr is merged into stdout so one reader drains both and the child cannot stall on a
        // full error pipe. Any log lines then end up in the text parsed below.
        pb.redirectErrorStream(true);

        Process process = pb.start();

        StringBuilder fullOutput = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                fullOutput.append(line).append("\n");
            }
        }

        // waitFor runs only after the output has been read to EOF, so the child has already closed
        // its stdout.
        int exitCode = process.waitFor();

        if (exitCode != 0) {
            throw new IOException("llama-cli exited with code: " + exitCode);
        }

        String output = fullOutput.toString();
        System.out.println( " *** full output = "+output);

        // The reply starts on the line after the "> " marker and ends before the "[ Prompt:" or "Exiting..." footer
        int responseStart = output.indexOf("> ");
        // Without a marker, the whole trimmed output is returned as the reply.
        if (responseStart == -1) {
            return output.trim();
        }

        // Skips to the end of the marker line. For example, "> question\nanswer\n[ Prompt: ..."
        // yields "answer".
        responseStart = output.indexOf("\n", responseStart);
        if (responseStart == -1) {
            // A marker on the last line, with no newline after it, gives an empty reply.
            return "";
        }

        int responseEnd = output.indexOf("[ Prompt:", responseStart);
        if (responseEnd == -1) {
            responseEnd = output.indexOf("Exiting...", responseStart);
        }
        if (responseEnd == -1) {
            responseEnd = output.length();
        }

        return output.substring(responseStart, responseEnd).trim();
    }
}
