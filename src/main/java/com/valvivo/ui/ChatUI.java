/*
 * Builds the chat window, initializes the service on a thread of its own, and hands every line
 * typed to a single worker thread. The worker asks the service whether the line is a command and
 * shows either the command reply or the answer with its sources, then refreshes the chunk count in
 * the status bar. All conversation and status updates are posted back to the event thread.
 */
package com.valvivo.ui;

import com.valvivo.helper.HelperMessageService;
import com.valvivo.service.RAGService;
import com.valvivo.service.RAGServiceImpl;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The chat window. The service is initialized and every request runs off the event thread, one
 * request at a time; the results are appended to the conversation on the event thread.
 */
public class ChatUI extends JFrame {
    private final RAGService service = new RAGServiceImpl();
    /**
     * One thread, so requests run in the order sent and never overlap on the service.
     */
    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    private final JTextArea conversation = new JTextArea();
    private final JTextField input = new JTextField();
    private final JLabel status = new JLabel("Loading model...");

    public ChatUI() {
        super("KIBI Helper");
        conversation.setEditable(false);
        conversation.setLineWrap(true);
        conversation.setWrapStyleWord(true);

        JButton send = new JButton("Send");
        send.addActionListener(e -> send());
        input.addActionListener(e -> send());

        JPanel bottom = new JPanel(new BorderLayout(6, 6));
        bottom.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        bottom.add(input, BorderLayout.CENTER);
        bottom.add(send, BorderLayout.EAST);
        bottom.add(status, BorderLayout.SOUTH);

        add(new JScrollPane(conversation), BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Runs before EXIT_ON_CLOSE ends the process, so shutdown is called on every normal close.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                service.shutdown();
            }
        });
        setSize(720, 560);
        setLocationRelativeTo(null);

        append(HelperMessageService.buildHelperMessage());
        setVisible(true);
        input.requestFocusInWindow();

        // Loading the model takes time, so it happens off the event thread.
        new Thread(() -> {
            try {
                service.initialize();
                showDocumentCount();
            } catch (Exception e) {
                // Safe from this background thread because append posts to the event thread.
                append("Error: " + e.getMessage() + "\n\n");
                SwingUtilities.invokeLater(() -> status.setText("Not ready"));
            }
        }, "rag-service-init").start();
    }

    private void send() {
        String text = input.getText();
        input.setText("");
        append("You: " + text + "\n\n");
        // A line sent before initialize has finished reaches an uninitialized service, which
        // throws; the catch below shows that as an Error line, as it does for a blank line, which
        // the service refuses.
        requests.submit(() -> {
            try {
                if (service.isSystemCommand(text)) {
                    // Trailing white space is stripped so every entry ends with exactly one blank
                    // line.
                    append(service.processCommand(text).getMessage().stripTrailing() + "\n\n");
                } else {
                    RAGService.RAGResponse response = service.processQueryWithSources(text);
                    StringBuilder reply = new StringBuilder("KIBI: ").append(response.getAnswer()).append("\n");
                    if (!response.getSources().isEmpty()) {
                        reply.append("\nSources:\n");
                        response.getSources().forEach(s -> reply.append("  - ").append(s).append("\n"));
                    }
                    append(reply.append("\n").toString());
                }
                // Counted after commands too, since a delete changes the number of indexed chunks.
                showDocumentCount();
            } catch (Exception e) {
                append("Error: " + e.getMessage() + "\n\n");
            }
        });
    }

    private void showDocumentCount() {
        // The count is read on the calling worker thread; only the label change goes to the event
        // thread.
        long count = service.getDocumentCount();
        SwingUtilities.invokeLater(() -> status.setText("Indexed chunks: " + count));
    }

    private void append(String text) {
        // Scrolls to the end after each addition so the newest reply stays in view.
        SwingUtilities.invokeLater(() -> {
            conversation.append(text);
            conversation.setCaretPosition(conversation.getDocument().getLength());
        });
    }
}
