/*
 * Stand-in for llama.cpp's llama-cli, for GPU mode on machines with neither a GPU nor a llama.cpp
 * build. It takes the options LlamaClient passes (-m, -p, -n, --temp, -ngl, --single-turn,
 * --log-disable, --simple-io), generates the reply on the CPU from the -m model and the -p prompt
 * with de.kherud:llama (-ngl is accepted and has no effect; llama-cli silences the library's log on
 * --log-disable), and prints the "> " marker line, the
 * reply and the "[ Prompt: ... ]" and "Exiting..." footer in the form LlamaClient reads.
 */
import de.kherud.llama.InferenceParameters;
import de.kherud.llama.LlamaModel;
import de.kherud.llama.LlamaOutput;
import de.kherud.llama.ModelParameters;

public class LlamaCli {
    public static void main(String[] args) {
        String model = null, prompt = "";
        int nPredict = -1;
        float temperature = 0.8f;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-m": model = args[++i]; break;
                case "-p": prompt = args[++i]; break;
                case "-n": nPredict = Integer.parseInt(args[++i]); break;
                case "--temp": temperature = Float.parseFloat(args[++i]); break;
                case "-ngl": i++; break;
                // Accepted and ignored: this program always answers one prompt and exits, while
                // llama-cli without --single-turn stays in an interactive conversation.
                case "--single-turn": case "--log-disable": case "--simple-io": break;
                // Any other option exits with an error here, though llama-cli accepts many more,
                // such as -c.
                default:
                    System.err.println("error: invalid argument: " + args[i]);
                    System.exit(1);
            }
        }
        if (model == null) {
            System.err.println("error: no model given (-m)");
            System.exit(1);
        }
        long start = System.nanoTime();
        try (LlamaModel llama = new LlamaModel(new ModelParameters().setModel(model).setGpuLayers(0))) {
            int promptTokens = llama.encode(prompt).length;
            long loaded = System.nanoTime();
            System.out.println("> " + prompt.replace('\n', ' '));
            int generated = 0;
            InferenceParameters params = new InferenceParameters(prompt)
                    .setTemperature(temperature)
                    .setNPredict(nPredict);
            for (LlamaOutput output : llama.generate(params)) {
                System.out.print(output);
                generated++;
            }
            double seconds = (System.nanoTime() - loaded) / 1e9;
            System.out.println();
            System.out.println();
            System.out.printf("[ Prompt: %d tokens | Generation: %.1f t/s ]%n", promptTokens, generated / seconds);
            System.out.println();
            System.out.println("Exiting...");
        }
        System.exit(0);
    }
}
