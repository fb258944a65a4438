/*
 * A window that lets the user pick a release or beta build from a list fetched from a mirror, then
 * downloads that build's zip and unpacks it into a chosen versions folder. Selecting a radio
 * button calls downloadVersionList, which fills the combo box and decides whether Install is
 * enabled. Install passes the chosen name and the text field's path to downloadRelease or
 * downloadBeta. Each of those saves the archive as name.zip in the working directory before unzip
 * reads that same file back, so the download must finish first.
 */
package ua.Fenmezo;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class AllahInstaller extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	/**
	 * Holds the target versions folder; it is not editable, so only the default and the Browse
	 * button set it, and the Install action reads it.
	 */
	private JTextField textField;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the frame on the Swing event thread; any exception during construction
		// is printed rather than ending the launch silently.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					AllahInstaller frame = new AllahInstaller();
					frame.setVisible(true);
					frame.setTitle("Allah Installer");
					frame.setResizable(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public AllahInstaller() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);

		JRadioButton releaseButton = new JRadioButton("Release");
		releaseButton.setHorizontalAlignment(SwingConstants.LEFT);
		releaseButton.setVerticalAlignment(SwingConstants.BOTTOM);

		JRadioButton betaButton = new JRadioButton("Beta");
		betaButton.setHorizontalAlignment(SwingConstants.LEFT);
		betaButton.setVerticalAlignment(SwingConstants.BOTTOM);

		// The group keeps the two buttons exclusive, and neither starts selected, so no list loads
		// until the user picks one.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(releaseButton);
		buttonGroup.add(betaButton);

		JComboBox<String> comboBox = new JComboBox<String>();

		textField = new JTextField();
		textField.setEditable(false);
		textField.setColumns(10);
		textField.setEditable(false);
		// Points at the default folder under APPDATA. If that variable is unset, the text starts
		// with the home folder.
		String baseFolder = System.getenv("APPDATA") != null ? System.getenv("APPDATA") : System.getProperty("user.home");
		// For example, with APPDATA set to a roaming folder R, the field reads
		// R/.minecraft/versions with the platform separator.
		textField.setText(baseFolder + File.separator + ".minecraft" + File.separator + "versions");

		JButton installButton = new JButton("Install");
		installButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only releaseButton is checked, so any other state, including Beta, takes the
				// beta branch. The download and unpacking run on the event thread, so the message
				// appears only after both finish or one throws.
				if (releaseButton.isSelected()) {
					try {
						// The selected name serves as the remote archive name, the local zip name
						// and the folder created under the path.
						downloadRelease(comboBox.getSelectedItem().toString().replace("\n", ""), textField.getText());
						JOptionPane.showMessageDialog(null, "Installed " + comboBox.getSelectedItem());
					} catch (Exception e1) {
						JOptionPane.showMessageDialog(null, "Install failed: " + e1);
					}
				} else {
					try {
						downloadBeta(comboBox.getSelectedItem().toString().replace("\n", ""), textField.getText());
						JOptionPane.showMessageDialog(null, "Installed " + comboBox.getSelectedItem());
					} catch (Exception e1) {
						JOptionPane.showMessageDialog(null, "Install failed: " + e1);
					}
				}
			}
		});

		ItemListener itemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent itemEvent) {
				// Switching buttons fires DESELECTED on the old one and SELECTED on the new one;
				// only SELECTED reloads the list, so each switch fetches once.
				int state = itemEvent.getStateChange();
				if (state == ItemEvent.SELECTED && itemEvent.getItem() == releaseButton) {
					downloadVersionList("release", comboBox);
					// An empty list, such as after a failed fetch, leaves Install disabled.
					installButton.setEnabled(comboBox.getItemCount() > 0);
				} else if (state == ItemEvent.SELECTED) {
					downloadVersionList("beta", comboBox);
					installButton.setEnabled(comboBox.getItemCount() > 0);
				}
			}
		};
		// The listener is attached to both buttons and loads the list of the selected one, so one
		// listener covers both.
		releaseButton.addItemListener(itemListener);
		betaButton.addItemListener(itemListener);

		// Disabled until a list with at least one entry has loaded.
		installButton.setEnabled(false);

		JButton browseButton = new JButton("Browse");
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fileChooser.setDialogTitle("Choose .minecraft folder");
				JFrame frame = new JFrame("Choose Folder");
				int result = fileChooser.showOpenDialog(frame);
				if (result == JFileChooser.APPROVE_OPTION) {
					String minecraftFolder = fileChooser.getSelectedFile().getPath();
					// The user picks the .minecraft folder itself and "versions" is appended,
					// matching the default path's shape.
					textField.setText(minecraftFolder + File.separator + "versions");
				}
			}
		});

		GroupLayout gl_contentPane = new GroupLayout(contentPane);
		// The 154-pixel gap pushes the radio buttons, combo box and Install into a right-hand
		// column, while the text field and Browse span the row below.
		gl_contentPane.setHorizontalGroup(
				gl_contentPane
						.createParallelGroup(
								Alignment.LEADING)
						.addGroup(gl_contentPane
								.createSequentialGroup()
								.addGroup(
										gl_contentPane
												.createParallelGroup(
														Alignment.LEADING)
												.addGroup(gl_contentPane
														.createSequentialGroup()
														.addGap(154)
														.addGroup(gl_contentPane.createParallelGroup(Alignment.LEADING, false)
																.addComponent(installButton, Alignment.TRAILING,
																		GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
																		Short.MAX_VALUE)
																.addComponent(comboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																.addGroup(gl_contentPane.createSequentialGroup()
																		.addComponent(releaseButton).addGap(9)
																		.addComponent(betaButton))))
												.addGroup(Alignment.TRAILING, gl_contentPane.createSequentialGroup().addContainerGap()
														.addComponent(textField, GroupLayout.DEFAULT_SIZE, 305,
																Short.MAX_VALUE)
														.addPreferredGap(ComponentPlacement.UNRELATED)
														.addComponent(browseButton)))
								.addContainerGap()));
		// The flexible gap of at least 140 pixels keeps Install at the bottom of the window.
		gl_contentPane.setVerticalGroup(gl_contentPane.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPane.createSequentialGroup().addGap(5)
						.addGroup(gl_contentPane.createParallelGroup(Alignment.LEADING).addComponent(releaseButton)
								.addComponent(betaButton))
						.addPreferredGap(ComponentPlacement.UNRELATED).addComponent(comboBox, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.UNRELATED)
						.addGroup(gl_contentPane.createParallelGroup(Alignment.BASELINE)
								.addComponent(textField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(browseButton))
						.addPreferredGap(ComponentPlacement.RELATED, 140, Short.MAX_VALUE).addComponent(installButton)));
		contentPane.setLayout(gl_contentPane);
	}

	/**
	 * Clears the box first, so entries from the previously selected type never remain. Any
	 * releaseType other than "release" takes the beta branch.
	 */
	public void downloadVersionList(String releaseType, JComboBox comboBox) {
		if ("release".equals(releaseType)) {
			comboBox.removeAllItems();
			String list = "";
			try {
				// The list file sits directly under the mirror address and holds version names
				// separated by whitespace.
				URL url = new URL(mirror() + "release_versions");
				InputStream inputStream = url.openStream();
				StringBuilder stringBuilder = new StringBuilder();
				try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						stringBuilder.append(line);
						stringBuilder.append("\n");
						// Rebuilt after every line, so if reading fails partway, list keeps the
						// lines read before the error.
						list = stringBuilder.toString();
					}
				}
			} catch (Exception e) {
			}

			// Any exception in the fetch is swallowed, so the box receives whatever list held at
			// that point, possibly nothing.
			String[] versions;
			String delimiter = "\\s+";
			// Splitting "1.0\n 1.1\n" on runs of whitespace gives "1.0" and "1.1"; leading
			// whitespace yields an empty first element, which the isEmpty check drops.
			versions = list.split(delimiter);
			for (String ver : versions) {
				if (!ver.isEmpty()) {
					comboBox.addItem(ver);
				}
			}
		} else {
			// Same steps as the release branch but reading beta_versions.
			comboBox.removeAllItems();
			String list = "";
			try {
				URL url = new URL(mirror() + "beta_versions");
				InputStream inputStream = url.openStream();
				StringBuilder stringBuilder = new StringBuilder();
				try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						stringBuilder.append(line);
						stringBuilder.append("\n");
						list = stringBuilder.toString();
					}
				}
			} catch (Exception e) {
			}

			String[] versions;
			String delimiter = "\\s+";
			versions = list.split(delimiter);
			for (String ver : versions) {
				if (!ver.isEmpty()) {
					comboBox.addItem(ver);
				}
			}
		}
	};

	/**
	 * The mirror's address, set with the system property allah.mirror.
	 */
	static String mirror() {
		// The result is joined to file names without a separator, so a value given through the
		// property must end with a slash.
		return System.getProperty("allah.mirror", "https://raw.githubusercontent.com/example-user/allah_mirror/main/");
	}

	/**
	 * Streams the archive in 1 KB chunks to releaseVersion.zip in the working directory, replacing
	 * any file of that name, then unpacks it. The zip is left in place afterwards.
	 */
	public static void downloadRelease(String releaseVersion, String path) throws IOException {
		URL url = new URL(
				mirror() + "release/" + releaseVersion + ".zip");
		URLConnection connection = url.openConnection();
		InputStream in = connection.getInputStream();
		try (FileOutputStream out = new FileOutputStream(releaseVersion + ".zip")) {
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
		} finally {
			in.close();
		}
		// Runs only after the output stream has closed, so unzip reads the complete file.
		unzip(releaseVersion, path);
	}

	/**
	 * Unpacks the archive version.zip from the working directory into path/version.
	 */
	private static void unzip(String version, String path) throws IOException {
		// Creates path/version before reading the archive so the canonical target below refers to
		// an existing folder.
		File versionFolder = new File(path + File.separator + version);
		versionFolder.mkdirs();
		// From here on, path ends in the version folder plus a separator, so entry names append
		// directly.
		path = path + File.separator + version + File.separator;
		FileInputStream fileInputStream = new FileInputStream(version + ".zip");
		ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
		try {
			// With version folder V, entry "lib/a.jar" resolves to V/lib/a.jar and passes, while
			// "../x" resolves beside V and fails the check below.
			String targetDir = versionFolder.getCanonicalPath() + File.separator;
			ZipEntry entry = zipInputStream.getNextEntry();
			while (entry != null) {
				String entryName = entry.getName();
				String filePath = path + entryName;
				File entryFile = new File(filePath);
				// skip entries that would be written outside the version folder
				if (!entryFile.getCanonicalPath().startsWith(targetDir)) {
					// The entry must be closed before moving on, so the stream skips its data.
					zipInputStream.closeEntry();
					entry = zipInputStream.getNextEntry();
					continue;
				}
				if (!entry.isDirectory()) {
					// Parent folders are created for each file because archives may list files
					// without separate directory entries.
					entryFile.getParentFile().mkdirs();
					FileOutputStream fileOutputStream = new FileOutputStream(entryFile);
					byte[] bytesIn = new byte[1024];
					int read = 0;
					try {
						while ((read = zipInputStream.read(bytesIn)) > 0) {
							fileOutputStream.write(bytesIn, 0, read);
						}
					} finally {
						fileOutputStream.close();
					}
				} else {
					entryFile.mkdirs();
				}
				// Closing the entry positions the stream at the next header even if the data was
				// not fully read.
				zipInputStream.closeEntry();
				entry = zipInputStream.getNextEntry();
			}
		} finally {
			// The zip stream is closed before the file stream it wraps.
			zipInputStream.close();
			fileInputStream.close();
		}
	}

	/**
	 * Matches downloadRelease except for the beta/ prefix on the remote path. The local archive
	 * name has no type prefix, so a beta and a release of the same name write the same zip file.
	 */
	public static void downloadBeta(String betaVersion, String path) throws IOException {
		URL url = new URL(
				mirror() + "beta/" + betaVersion + ".zip");
		URLConnection connection = url.openConnection();
		InputStream in = connection.getInputStream();
		try (FileOutputStream out = new FileOutputStream(betaVersion + ".zip")) {
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
		} finally {
			in.close();
		}
		unzip(betaVersion, path);
	}
}
